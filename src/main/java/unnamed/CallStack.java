/*
 * Keeps the interpreter's call state: a growable array of call frames capped at 100 and a growable
 * array of value slots capped at 1000. It also keeps the list of upvalues that still point into
 * those slots. pushFrame and pop move the frame depth, and setTop moves the slot top. Shrinking
 * either one clears the freed entries so they hold no references. Upvalues are found or created by
 * findUpvalue and detached by closeUpvalues. Traceback text is built from frames on demand, or
 * gathered into the traceback field while unwinding.
 */
package unnamed;

import java.util.Vector;

public final class CallStack {

	public Table globals;

	public CallStack parent;

	public String traceback = "";

	/**
	 * Open upvalues, kept sorted by ascending slot index; findUpvalue and closeUpvalues both rely
	 * on that order to stop early.
	 */
	public Vector openUpvalues;

	public Object[] slots;
	public int top;

	/**
	 * Only the first depth entries are live; entries above them keep their frame objects for
	 * reuse.
	 */
	private CallFrame[] frames;
	public int depth;

	public Vm vm;

	public CallStack(Vm vm, Table globals) {
		this.vm = vm;
		this.globals = globals;
		this.slots = new Object[10];
		this.frames = new CallFrame[10];
		this.openUpvalues = new Vector(4, 2);
	}

	public final CallFrame pushFrame(Callable closure, Resolver nativeFn, int base, int returnBase,
			int argCount, boolean fromLua, boolean tailCall) {
		CallFrame frame;
		// Depth is raised first so that currentFrame returns, or creates, the frame object for the
		// new top level; each field set below overwrites what an earlier use of that object left.
		this.setDepth(this.depth + 1);

		(frame = this.currentFrame()).base = base;
		frame.returnBase = returnBase;
		frame.argCount = argCount;
		frame.fromLua = fromLua;
		frame.tailCall = tailCall;
		frame.closure = closure;
		frame.nativeFunction = nativeFn;
		return frame;
	}

	public final void pop() {
		if (this.isEmpty())
			throw new RuntimeException("Stack underflow");
		this.setDepth(this.depth - 1);
	}

	private void setDepth(int newDepth) {
		CallStack self;
		int oldSize;
		if (newDepth > this.depth) {
			if (newDepth > 100) {
				throw new RuntimeException("Stack overflow");
			} else {
				oldSize = (self = this).frames.length;

				int i;
				// Doubles the capacity until it exceeds the new depth: with 10 frames and newDepth
				// 11, i goes 10 then 20, so the array grows to 20.
				for (i = oldSize; i <= newDepth; i <<= 1) {

				}
				if (i > oldSize) {
					CallFrame[] grown = new CallFrame[i];
					System.arraycopy(self.frames, 0, grown, 0, oldSize);
					self.frames = grown;
				}
			}
		} else {
			// Shrinking drops closure and native references from the abandoned frames but keeps
			// the frame objects themselves.
			this.clearFrames(newDepth, this.depth - 1);
		}

		this.depth = newDepth;
	}

	private void clearFrames(int i, int j) {
		while (i <= j) {
			if (this.frames[i] != null) {
				this.frames[i].closure = null;
				this.frames[i].nativeFunction = null;
			}
			i++;
		}

	}

	public final void setTop(int newTop) {
		CallStack self;
		int oldSize;
		if (this.top < newTop) {
			if (newTop > 1000) {
				throw new RuntimeException("Stack overflow");
			} else {
				oldSize = (self = this).slots.length;
				int i;
				for (i = oldSize; i <= newTop; i <<= 1) {

				}
				if (i > oldSize) {
					Object[] array = new Object[i];
					System.arraycopy(self.slots, 0, array, 0, oldSize);
					self.slots = array;
				}
			}
		} else {
			// Slots from newTop up to the old top are nulled so they no longer hold values.
			this.clearSlots(newTop, this.top - 1);
		}

		this.top = newTop;
	}

	public final void copySlots(int srcIdx, int dstIdx, int len) {
		if ((len > 0) && (srcIdx != dstIdx)) {
			// System.arraycopy copies correctly even when the source and destination ranges
			// overlap in the same array.
			System.arraycopy(this.slots, srcIdx, this.slots, dstIdx, len);
		}
	}

	private void clearSlots(int start, int index) {
		while (start <= index)
			this.slots[start++] = null;
	}

	public final void closeUpvalues(int slot) {
		int i = this.openUpvalues.size();

		Upvalue upvalue;
		// Walks from the highest index down and closes each upvalue at or above slot, copying the
		// slot's current value into it; the first lower index ends the loop because the list is
		// sorted.
		while (--i >= 0)
			if ((upvalue = (Upvalue) this.openUpvalues.elementAt(i)).index >= slot) {
				upvalue.value = this.slots[upvalue.index];
				upvalue.owner = null;
				this.openUpvalues.removeElementAt(i);
			} else {
				return;
			}
	}

	public final Upvalue findUpvalue(int slot) {
		int i = this.openUpvalues.size();

		Upvalue upvalue;
		while (--i >= 0) {
			if ((upvalue = (Upvalue) this.openUpvalues.elementAt(i)).index == slot)
				return upvalue;
			// Stops at the first lower index, and the new upvalue goes right after it: for indices
			// 2, 5, 9 and slot 7 it is inserted between 5 and 9.
			if (upvalue.index < slot)
				break;
		}

		(upvalue = new Upvalue()).owner = this;
		upvalue.index = slot;
		this.openUpvalues.insertElementAt(upvalue, i + 1);
		return upvalue;
	}

	public final CallFrame currentFrame() {
		CallFrame frame;
		if (this.isEmpty()) {
			return null;
		} else {
			// A level's frame object is created on first use and then kept, so later pushes to
			// that level reuse it.
			if ((frame = this.frames[this.depth - 1]) == null) {
				this.frames[this.depth - 1] = frame = new CallFrame(this);
			}

			return frame;
		}
	}

	public final CallFrame frameAt(int level) {
		// Level 0 is the current frame, level 1 its caller, and so on.
		Convert.check(level >= 0, "Level must be non-negative");
		int index;
		Convert.check((index = this.depth - level - 1) >= 0, "Level too high");
		return this.frames[index];
	}

	public final String traceback(int level, int limit, int minDepth) {
		if (level < 0) {
			level = 0;
		}

		if (limit < 0) {
			limit = 0;
		}

		StringBuffer sb = new StringBuffer();
		// Starts level frames below the top and walks down, stopping below minDepth or after limit
		// frames: depth 5, level 1, limit 2 gives frames 3 and 2.
		int i = this.depth - 1 - level;

		while (i >= minDepth) {
			if (limit-- <= 0) {
				break;
			}

			sb.append(formatFrame(this.frames[i]));
			i--;
		}

		return sb.toString();
	}

	public final void unwindTo(CallFrame floor) {
		CallFrame frame;
		// Pops and records frames until floor is the current frame; floor itself stays on the
		// stack, and if floor is not on it, every frame is popped.
		while (((frame = this.currentFrame()) != null) && (frame != floor)) {
			this.appendTrace(frame);
			this.pop();
		}

	}

	public final void appendTrace(CallFrame frame) {
		this.traceback = new StringBuffer().append(this.traceback).append(formatFrame(frame))
				.toString();
	}

	private static String formatFrame(CallFrame frame) {
		if (frame.hasClosure()) {
			int[] lineInfo;
			int lastPc;
			// Uses pc - 1, the last executed instruction, to find the source line; a frame with no
			// line info or with pc out of range gives an empty string.
			return (((lineInfo = frame.closure.prototype.lines) != null) && ((lastPc = frame.pc - 1) >= 0) && (lastPc < lineInfo.length)) ? new StringBuffer()
					.append("at ").append(frame.closure.prototype).append(":")
					.append(lineInfo[lastPc]).append("\n").toString()
					: "";
		} else {
			return new StringBuffer().append("at ").append(frame.nativeFunction).append("\n").toString();
		}
	}

	public final boolean isEmpty() {
		if (this.depth == 0)
			return true;
		else
			return false;
	}

}
