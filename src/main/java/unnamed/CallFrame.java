/*
 * Gives one call a window onto the slot array it shares with its CallStack. All slot indices are
 * relative to base, and size() is the distance from base to the stack's top. enter() prepares a
 * closure frame. For a vararg prototype it raises base past the passed arguments and copies the
 * fixed parameters up, so the extra arguments stay below the new base.
 */
package unnamed;

public final class CallFrame {
	
	public CallStack stack;
	public Callable closure;
	public Resolver nativeFunction;
	public int pc;
	public int base;
	int returnBase;
	public int argCount;
	boolean fromLua;
	public boolean tailCall;
	boolean suspended;

	public CallFrame(final CallStack stack) {
		this.stack = stack;
	}
	
	public final void setSlot(final int index, final Object value) {
		this.stack.slots[this.base + index] = value;
	}
	
	public final Object getSlot(final int index) {
		return this.stack.slots[this.base + index];
	}
	
	/**
	 * Grows top by one, writes the value at the old size, and returns the constant 1.
	 */
	public final int pushSlot(final Object slot) {
		final int size;
		this.reserveSlots((size = this.size()) + 1);
		this.setSlot(size, slot);
		return 1;
	}
	
	public final void moveSlots(final int from, final int to, final int count) {
		this.stack.copySlots(this.base + from, this.base + to, count);
	}
	
	public final void clearSlots(int i, final int last) {
		while (i <= last) {
			this.stack.slots[this.base + i] = null;
			++i;
		}
	}
	
	/**
	 * If the frame is already larger than count, top is left unchanged and only the surplus slots
	 * are nulled. For example, with size 5 and count 3, slots 3 and 4 are cleared.
	 */
	public final void ensureSlots(final int count) {
		if (this.size() < count) {
			this.reserveSlots(count);
		}
		this.clearSlots(count, this.size() - 1);
	}
	
	public final void reserveSlots(final int count) {
		this.stack.setTop(this.base + count);
	}
	
	public final void releaseSlots(final int index) {
		this.stack.closeUpvalues(this.base + index);
	}
	
	public final int size() {
		return this.stack.top - this.base;
	}
	
	public final void enter() {
		if (this.hasClosure()) {
			this.pc = 0;
			if (this.closure.prototype.hasVarargs) {
				// Shift the fixed arguments past the passed ones so the varargs stay below the frame.
				this.base += this.argCount;
				this.reserveSlots(this.closure.prototype.stackSize);
				// Example: with argCount 3 and paramCount 2, base rises by 3 and the first two
				// arguments are copied up from the old base to slots 0 and 1.
				final int min = Math.min(this.argCount, this.closure.prototype.paramCount);
				this.moveSlots(-this.argCount, 0, min);
				return;
			}
			this.reserveSlots(this.closure.prototype.stackSize);
			// Nulls indices paramCount through argCount inclusive, dropping arguments beyond the
			// declared parameters.
			this.clearSlots(this.closure.prototype.paramCount, this.argCount);
		}
	}
	
	public final Table getEnvironment() {
		if (this.hasClosure()) {
			return this.closure.environment;
		}
		return this.stack.globals;
	}
	
	public final boolean isNative() {
		return !this.hasClosure();
	}
	
	public final boolean hasClosure() {
		return this.closure != null;
	}
	
	public final String toString() {
		if (this.closure != null) {
			return "Callframe at: " + this.closure.toString();
		}
		if (this.nativeFunction != null) {
			return "Callframe at: " + this.nativeFunction.toString();
		}
		return super.toString();
	}
}
