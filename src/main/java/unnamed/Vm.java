/*
 * Runs Lua 5.1 binary chunks with every number held as a Long. load checks the header and parses
 * the function tree through Reader. call sets up a new CallStack holding the function and three
 * arguments, then either runs a native directly or pushes a frame and enters execute. execute
 * decodes one instruction at a time for the current frame: it pushes a frame and restarts its
 * outer loop on each Lua call, runs natives inline through callNative, and uses afterCall to fit
 * results to the calling instruction. Errors unwind the stack and rethrow with the gathered
 * traceback.
 */
package unnamed;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * The game's Lua 5.1 VM: loads binary chunks and runs them on CallStack/CallFrame.
 * Numbers are Long (integer arithmetic); each call() runs on a fresh CallStack, so natives may call back in.
 */
public final class Vm {

	private final Table globals = new DefaultTable();

	/** mode: unused, kept for the caller. */
	public Vm(PrintStream out, byte mode) {
		globals.put("print", new Print(out));
	}

	public Table getGlobals() {
		return globals;
	}

	public static Callable loadChunk(String name, Table env) {
		byte[] bytes = ResourceLoader.getInstance().readBytes(name);
		if (bytes == null)
			throw new RuntimeException("cannot read chunk " + name);
		return load(bytes, name, env);
	}

	/** A closure over the main function of a binary chunk; name is the chunk name tracebacks show. */
	static Callable load(byte[] bytes, String name, Table env) {
		Reader in = new Reader();
		in.b = bytes;
		in.name = name;
		// Byte 9 must be 4 because each instruction is read as 4 bytes; bytes 6 to 11 then give
		// the byte order, the field sizes and whether numbers are integers.
		Convert.check(bytes.length > 12 && bytes[0] == 27 && bytes[1] == 'L' && bytes[2] == 'u' && bytes[3] == 'a'
				&& bytes[4] == 0x51 && bytes[9] == 4, "not a Lua 5.1 chunk: " + name);
		in.little = bytes[6] == 1;
		in.sizeInt = bytes[7];
		in.sizeT = bytes[8];
		in.sizeNum = bytes[10];
		in.integral = bytes[11] != 0;
		in.pos = 12;
		return new Callable(in.function(), env);
	}

	/** Calls a Lua function or a native with three arguments; returns the first result or null. */
	public Object call(Object fn, Object a, Object b, Object c) {
		CallStack st = new CallStack(this, globals);
		st.setTop(4);
		// Slot 0 holds the function and slots 1 to 3 its arguments, so the frame's base is 1 and
		// results come back from slot 0.
		st.slots[0] = fn;
		st.slots[1] = a;
		st.slots[2] = b;
		st.slots[3] = c;
		try {
			int n;
			if (fn instanceof Callable) {
				// The frame is marked as not called from Lua, so its RETURN leaves execute with
				// the result count.
				st.pushFrame((Callable) fn, null, 1, 0, 3, false, false).enter();
				n = execute(st);
			} else {
				n = callNative(st, 0, 3);
			}
			return n > 0 ? st.slots[0] : null;
		} catch (RuntimeException e) {
			// A native that threw still has its frame on top; it is named in the traceback and
			// popped before the rest unwinds.
			CallFrame f = st.currentFrame();
			if (f != null && f.isNative()) {
				st.traceback += "at " + f.nativeFunction + "\n";
				st.pop();
			}
			st.unwindTo(null);
			throw new RuntimeException((e.getMessage() != null ? e.getMessage() : e.toString()) + "\n" + st.traceback);
		}
	}

	/** Runs Lua frames until the frame entered from Java returns; returns its result count (results at its return base). */
	private int execute(CallStack st) {
		frames: while (true) {
			CallFrame f = st.currentFrame();
			Callable cl = f.closure;
			Prototype p = cl.prototype;
			int[] code = p.code;
			Object[] k = p.constants;
			int base = f.base;
			while (true) {
				int i = code[f.pc++];
				Object[] s = st.slots;
				// Lua 5.1 layout: opcode in bits 0-5, A in 6-13, C in 14-22 and B in 23-31; i >>>
				// 14 is the 18-bit Bx.
				int a = (i >>> 6) & 0xFF, b = i >>> 23, c = (i >>> 14) & 0x1FF;
				int ra = base + a;
				switch (i & 0x3F) {
				case 0: // MOVE
					s[ra] = s[base + b];
					break;
				case 1: // LOADK
					s[ra] = k[i >>> 14];
					break;
				case 2: // LOADBOOL
					s[ra] = b != 0 ? Boolean.TRUE : Boolean.FALSE;
					if (c != 0)
						f.pc++;
					break;
				case 3: // LOADNIL
					for (int j = ra; j <= base + b; j++)
						s[j] = null;
					break;
				case 4: // GETUPVAL
					s[ra] = cl.upvalues[b].get();
					break;
				case 5: // GETGLOBAL
					s[ra] = index(cl.environment, k[i >>> 14]);
					break;
				case 6: // GETTABLE
					s[ra] = index(s[base + b], rk(s, k, base, c));
					break;
				case 7: // SETGLOBAL
					setIndex(cl.environment, k[i >>> 14], s[ra]);
					break;
				case 8: // SETUPVAL
					cl.upvalues[b].set(s[ra]);
					break;
				case 9: // SETTABLE
					setIndex(s[ra], rk(s, k, base, b), rk(s, k, base, c));
					break;
				case 10: // NEWTABLE
					s[ra] = new DefaultTable();
					break;
				case 11: { // SELF
					Object o = s[base + b];
					s[ra + 1] = o;
					s[ra] = index(o, rk(s, k, base, c));
					break;
				}
				case 12: case 13: case 14: case 15: case 16: case 17: // ADD SUB MUL DIV MOD POW
					s[ra] = arith(i & 0x3F, rk(s, k, base, b), rk(s, k, base, c));
					break;
				case 18: // UNM
					s[ra] = arith(13, new Long(0), s[base + b]);
					break;
				case 19: // NOT
					s[ra] = isTrue(s[base + b]) ? Boolean.FALSE : Boolean.TRUE;
					break;
				case 20: { // LEN
					Object o = s[base + b];
					if (o instanceof String)
						s[ra] = new Long(((String) o).length());
					else if (o instanceof Table)
						s[ra] = new Long(((Table) o).size());
					else
						throw new RuntimeException("attempt to get length of a " + typeName(o) + " value");
					break;
				}
				case 21: { // CONCAT
					StringBuffer sb = new StringBuffer();
					for (int j = base + b; j <= base + c; j++) {
						if (!(s[j] instanceof String || s[j] instanceof Number))
							throw new RuntimeException("attempt to concatenate a " + typeName(s[j]) + " value");
						sb.append(Convert.toText(s[j]));
					}
					s[ra] = sb.toString();
					break;
				}
				case 22: // JMP
					// The signed offset is Bx minus 131071, counted from the next instruction,
					// since pc has already moved on.
					f.pc += (i >>> 14) - 131071;
					break;
				case 23: // EQ
					// Skips the next instruction, normally a JMP, when the outcome differs from A.
					if (equal(rk(s, k, base, b), rk(s, k, base, c)) != (a != 0))
						f.pc++;
					break;
				case 24: case 25: // LT LE
					if (less(rk(s, k, base, b), rk(s, k, base, c), (i & 0x3F) == 25) != (a != 0))
						f.pc++;
					break;
				case 26: // TEST
					if (isTrue(s[ra]) != (c != 0))
						f.pc++;
					break;
				case 27: // TESTSET
					// Copies B into A and falls through only when B's truth matches C; otherwise
					// it skips the jump.
					if (isTrue(s[base + b]) == (c != 0))
						s[ra] = s[base + b];
					else
						f.pc++;
					break;
				case 28: { // CALL
					// B 0 means the arguments run up to top, as left by a preceding multi-result
					// op; otherwise there are B-1, so B 3 passes 2.
					int n = b != 0 ? b - 1 : st.top - ra - 1;
					if (s[ra] instanceof Callable) {
						st.setTop(ra + 1 + n); // the callee's registers start clean
						// The callee's base is ra+1 and its results go to ra; continue frames
						// reloads the locals for the new frame.
						st.pushFrame((Callable) s[ra], null, ra + 1, ra, n, true, false).enter();
						continue frames;
					}
					afterCall(st, f, ra, callNative(st, ra, n));
					break;
				}
				case 29: { // TAILCALL
					int n = b != 0 ? b - 1 : st.top - ra - 1;
					if (s[ra] instanceof Callable) {
						Callable fn = (Callable) s[ra];
						int rb = f.returnBase;
						boolean fromLua = f.fromLua;
						// The caller's upvalues are closed and the function with its arguments is
						// moved down to the caller's return base before its frame is popped. The
						// new frame takes its place and returns straight to the original caller.
						st.closeUpvalues(base);
						st.copySlots(ra, rb, n + 1);
						st.setTop(rb + 1 + n);
						st.pop();
						st.pushFrame(fn, null, rb + 1, rb, n, fromLua, true).enter();
						continue frames;
					}
					afterCall(st, f, ra, callNative(st, ra, n)); // the RETURN that follows returns them
					break;
				}
				case 30: { // RETURN
					int n = b != 0 ? b - 1 : st.top - ra;
					int rb = f.returnBase;
					boolean fromLua = f.fromLua;
					st.closeUpvalues(base);
					st.copySlots(ra, rb, n);
					st.pop();
					st.setTop(rb + n);
					// A frame entered from Java ends execute with its n results at rb.
					if (!fromLua)
						return n;
					// Execution is back in the caller, whose CALL or TFORLOOP sits at pc-1 for
					// afterCall to read.
					afterCall(st, st.currentFrame(), rb, n);
					continue frames;
				}
				case 31: { // FORLOOP
					long step = ((Long) s[ra + 2]).longValue();
					long idx = ((Long) s[ra]).longValue() + step;
					long limit = ((Long) s[ra + 1]).longValue();
					s[ra] = new Long(idx);
					// The loop counts up for a positive step and down otherwise; the visible loop
					// variable at ra+3 gets each index that passes.
					if (step > 0 ? idx <= limit : idx >= limit) {
						f.pc += (i >>> 14) - 131071;
						s[ra + 3] = s[ra];
					}
					break;
				}
				case 32: { // FORPREP
					Long init = forValue(s[ra], "initial value"), limit = forValue(s[ra + 1], "limit");
					Long step = forValue(s[ra + 2], "step");
					// Subtracting the step in advance makes the first FORLOOP land on init, so for
					// i = 1, 3 runs 1, 2, 3 and stops at 4.
					s[ra] = new Long(init.longValue() - step.longValue());
					s[ra + 1] = limit;
					s[ra + 2] = step;
					f.pc += (i >>> 14) - 131071;
					break;
				}
				case 33: // TFORLOOP: R(A+3..A+2+C) = R(A)(R(A+1), R(A+2)); afterCall does the test
					st.setTop(ra + 6);
					s = st.slots;
					// The call works on copies at ra+3..ra+5, so the iterator, state and control
					// survive for the next round.
					s[ra + 3] = s[ra];
					s[ra + 4] = s[ra + 1];
					s[ra + 5] = s[ra + 2];
					if (s[ra] instanceof Callable) {
						st.pushFrame((Callable) s[ra], null, ra + 4, ra + 3, 2, true, false).enter();
						continue frames;
					}
					afterCall(st, f, ra + 3, callNative(st, ra + 3, 2));
					break;
				case 34: { // SETLIST
					int n = b != 0 ? b : st.top - ra - 1;
					// C 0 puts the batch number in the next word; batch c of 50 starts at index
					// (c-1)*50+1, so batch 2 starts at 51.
					if (c == 0)
						c = code[f.pc++];
					Table t = (Table) s[ra];
					for (int j = 1; j <= n; j++)
						t.put(new Long((c - 1) * 50 + j), s[ra + j]);
					// After a list ending in a multi-result expression, top goes back to the
					// frame's full size.
					if (b == 0)
						st.setTop(base + p.stackSize);
					break;
				}
				case 35: // CLOSE
					st.closeUpvalues(ra);
					break;
				case 36: { // CLOSURE: each upvalue is described by a MOVE (our register) or GETUPVAL (our upvalue)
					Prototype np = p.prototypes[i >>> 14];
					Callable fn = new Callable(np, cl.environment);
					for (int j = 0; j < np.upvalueCount; j++) {
						int u = code[f.pc++];
						// An opcode-0 word captures register B of this frame through findUpvalue;
						// any other word takes this closure's upvalue B.
						fn.upvalues[j] = (u & 0x3F) == 0 ? st.findUpvalue(base + (u >>> 23)) : cl.upvalues[u >>> 23];
					}
					s[ra] = fn;
					break;
				}
				case 37: { // VARARG: the extra arguments sit below base (CallFrame.enter)
					// Extra arguments sit just below base: with 2 parameters and 5 arguments, the
					// 3 extras are at base-3 to base-1. B 0 copies all of them and sets top past
					// them; a fixed count pads with nil.
					int extra = Math.max(0, f.argCount - p.paramCount);
					int n = b - 1;
					if (n < 0) {
						n = extra;
						st.setTop(ra + n);
						s = st.slots;
					}
					for (int j = 0; j < n; j++)
						s[ra + j] = j < extra ? s[base - f.argCount + p.paramCount + j] : null;
					break;
				}
				default:
					throw new RuntimeException("bad opcode " + (i & 0x3F));
				}
			}
		}
	}

	/** Calls the native at slot func with n arguments above it; its results end up at func. */
	private static int callNative(CallStack st, int func, int n) {
		Object fn = st.slots[func];
		// Only Resolver objects can be called natively; anything else raises the Lua error.
		if (!(fn instanceof Resolver))
			throw new RuntimeException("attempt to call a " + typeName(fn) + " value");
		st.setTop(func + n + 17); // room, so a native reads missing arguments as nil
		st.setTop(func + n + 1);
		CallFrame f = st.pushFrame(null, (Resolver) fn, func + 1, func, n, true, false);
		// The native leaves its results in the top slots; they are copied down to func and top is
		// set just past them, so a B-0 CALL sees them all.
		int results = ((Resolver) fn).resolve(f, n);
		st.copySlots(st.top - results, func, results);
		st.pop();
		st.setTop(func + results);
		return results;
	}

	/** Fits n results at func to the calling instruction of frame f (CALL, TAILCALL or TFORLOOP). */
	private static void afterCall(CallStack st, CallFrame f, int func, int n) {
		Prototype p = f.closure.prototype;
		int i = p.code[f.pc - 1];
		int op = i & 0x3F;
		// TFORLOOP wants C results and CALL wants C-1; CALL with C 0 and any other op give -1,
		// which keeps every result up to top.
		int wanted = op == 33 ? (i >>> 14) & 0x1FF : op == 28 ? ((i >>> 14) & 0x1FF) - 1 : -1;
		if (wanted < 0) {
			st.setTop(func + n); // all of them, up to top
			return;
		}
		st.setTop(f.base + p.stackSize);
		// Missing results become nil: a CALL with C 3 wants 2, so a native returning 0 leaves both
		// nil.
		for (int j = n; j < wanted; j++)
			st.slots[func + j] = null;
		if (op == 33) { // TFORLOOP: go on while the first value is not nil
			// A non-nil first value goes to the control variable at ra+2 and the JMP that follows
			// runs; nil skips that JMP and ends the loop.
			if (st.slots[func] != null)
				st.slots[func - 1] = st.slots[func];
			else
				f.pc++;
		}
	}

	private static Object rk(Object[] s, Object[] k, int base, int x) {
		// A B or C of 256 or more names a constant, so 257 reads k[1].
		return x >= 256 ? k[x & 0xFF] : s[base + x];
	}

	private static boolean isFunction(Object o) {
		return o instanceof Callable || o instanceof Resolver;
	}

	/** o[key]. */
	private static Object index(Object o, Object key) {
		return table(o).get(key);
	}

	/** o[key] = value. */
	private static void setIndex(Object o, Object key, Object value) {
		table(o).put(key, value);
	}

	private static Table table(Object o) {
		if (!(o instanceof Table))
			throw new RuntimeException("attempt to index a " + typeName(o) + " value");
		return (Table) o;
	}

	private static Object arith(int op, Object x, Object y) {
		// Operands pass through Convert.toLong, so "10" + 1 gives 11 and "0x10" counts as 16.
		Long lx = Convert.toLong(x), ly = Convert.toLong(y);
		if (lx == null || ly == null)
			throw new RuntimeException("attempt to perform arithmetic on a " + typeName(lx == null ? x : y) + " value");
		long a = lx.longValue(), b = ly.longValue(), r;
		switch (op) {
		case 12: r = a + b; break;
		case 13: r = a - b; break;
		case 14: r = a * b; break;
		case 15: // integer division
			Convert.check(b != 0, "attempt to divide by zero");
			// Java division truncates toward zero: 7 / 2 is 3 and -7 / 2 is -3.
			r = a / b;
			break;
		case 16: // floor modulo: the sign of the divisor
			Convert.check(b != 0, "attempt to divide by zero");
			r = a % b;
			// Java % takes the dividend's sign; adding b when the signs differ gives the divisor's
			// sign, so -7 % 3 goes from -1 to 2.
			if (r != 0 && (r ^ b) < 0)
				r += b;
			break;
		default: // POW
			r = 1;
			// With a negative exponent only 1 and -1 keep non-zero results; 2 ^ -1 gives 0, and
			// the loop below does not run.
			if (b < 0)
				r = a == 1 || (a == -1 && (b & 1) == 0) ? 1 : a == -1 ? -1 : 0;
			// Square and multiply: for 3 ^ 5, r takes 3, then a becomes 9 and 81, ending at 243.
			for (; b > 0; b >>= 1, a *= a)
				if ((b & 1) != 0)
					r *= a;
		}
		return new Long(r);
	}

	private static boolean isTrue(Object o) {
		// Only nil and false are false; 0 and empty strings count as true.
		return o != null && !Boolean.FALSE.equals(o);
	}

	private static boolean equal(Object x, Object y) {
		if (x == y)
			return true;
		if (x == null || y == null)
			return false;
		if (x instanceof Number && y instanceof Number)
			return ((Number) x).longValue() == ((Number) y).longValue();
		return x.equals(y);
	}

	private static boolean less(Object x, Object y, boolean orEqual) {
		int d;
		if (x instanceof Number && y instanceof Number) {
			long a = ((Number) x).longValue(), b = ((Number) y).longValue();
			d = a < b ? -1 : a == b ? 0 : 1;
		} else if (x instanceof String && y instanceof String) {
			d = ((String) x).compareTo((String) y);
		} else {
			throw new RuntimeException("attempt to compare " + typeName(x) + " with " + typeName(y));
		}
		return orEqual ? d <= 0 : d < 0;
	}

	private static Long forValue(Object o, String what) {
		Long l = Convert.toLong(o);
		Convert.check(l != null, "'for' " + what + " must be a number");
		return l;
	}

	private static String typeName(Object o) {
		return o == null ? "nil" : o instanceof Boolean ? "boolean" : o instanceof Number ? "number"
				: o instanceof String ? "string" : o instanceof Table ? "table" : isFunction(o) ? "function" : "userdata";
	}

	/** Reads a binary chunk. */
	private static final class Reader {
		byte[] b;
		int pos, sizeInt, sizeT, sizeNum;
		boolean little, integral;
		String name;

		long read(int n) {
			// Builds the value from n bytes in the chunk's byte order, so little-endian 01 00
			// gives 1.
			long v = 0;
			for (int i = 0; i < n; i++)
				v = v << 8 | (b[pos + (little ? n - 1 - i : i)] & 0xFF);
			pos += n;
			return v;
		}

		int readInt() {
			return (int) read(sizeInt);
		}

		String readString() {
			int n = (int) read(sizeT);
			// A zero length marks an absent string; otherwise the length counts a trailing zero
			// byte, which n-1 leaves out.
			if (n == 0)
				return null;
			String s;
			try {
				s = new String(b, pos, n - 1, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				s = new String(b, pos, n - 1);
			}
			pos += n;
			return s;
		}

		Long readNumber() {
			if (integral)
				return new Long(sizeNum == 4 ? (int) read(4) : read(8));
			// Floating constants are cut toward zero, so 2.7 becomes 2.
			return new Long(sizeNum == 4 ? (long) Float.intBitsToFloat((int) read(4))
					: (long) Double.longBitsToDouble(read(8)));
		}

		Prototype function() {
			// Fields are read in the chunk's fixed order, with nested prototypes read recursively
			// between the constants and the line table; debug names are read only to skip them.
			Prototype p = new Prototype();
			p.name = name;
			readString(); // source
			readInt(); // first line
			readInt(); // last line
			p.upvalueCount = b[pos++] & 0xFF;
			p.paramCount = b[pos++] & 0xFF;
			p.hasVarargs = b[pos++] != 0;
			p.stackSize = b[pos++] & 0xFF;
			p.code = new int[readInt()];
			for (int i = 0; i < p.code.length; i++)
				p.code[i] = (int) read(4);
			p.constants = new Object[readInt()];
			for (int i = 0; i < p.constants.length; i++) {
				int type = b[pos++];
				// Tag 1 is a boolean, 3 a number and 4 a string; any other tag stores null.
				p.constants[i] = type == 1 ? (b[pos++] != 0 ? Boolean.TRUE : Boolean.FALSE)
						: type == 3 ? (Object) readNumber() : type == 4 ? readString() : null;
			}
			p.prototypes = new Prototype[readInt()];
			for (int i = 0; i < p.prototypes.length; i++)
				p.prototypes[i] = function();
			p.lines = new int[readInt()];
			for (int i = 0; i < p.lines.length; i++)
				p.lines[i] = readInt();
			for (int i = readInt(); i > 0; i--) { // local names
				readString();
				readInt();
				readInt();
			}
			for (int i = readInt(); i > 0; i--) // upvalue names
				readString();
			return p;
		}
	}

	/** print: its arguments, tab-separated, to the Vm's stream. */
	private static final class Print implements Resolver {
		private final PrintStream out;

		Print(PrintStream out) {
			this.out = out;
		}

		public int resolve(CallFrame f, int argCount) {
			StringBuffer sb = new StringBuffer();
			// nil prints for null; other values use toString, so Long 5 prints as 5.
			for (int i = 0; i < argCount; i++)
				sb.append(i > 0 ? "\t" : "").append(f.getSlot(i) == null ? "nil" : f.getSlot(i));
			out.println(sb.toString());
			return 0;
		}
	}
}
