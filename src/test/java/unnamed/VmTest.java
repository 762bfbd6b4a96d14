package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.compiler.LuaC;

/** Runs Lua 5.1 chunks compiled by LuaJ on our Vm; expected values are Lua 5.1's (integer numbers). */
public class VmTest {

	/**
	 * Each field of r checks one Vm feature: closures, varargs, tail calls, numeric for, table
	 * constructors, arithmetic, comparison, length, methods and calls back from Java.
	 */
	private static final String SCRIPT = "local env = ...\n"
			+ "local r = {}\n"
			+ "local function counter() local n = 0\n"
			+ "  return function() n = n + 1 return n end, function() return n end end\n"
			+ "local inc, get = counter() inc() inc()\n"
			+ "r.shared = get()\n"
			+ "local fs = {} for i = 1, 3 do fs[i] = function() return i end end\n"
			+ "r.loop = fs[1]() .. fs[2]() .. fs[3]()\n"
			+ "local function va(...) local t = {...} return #t, ... end\n"
			+ "local n, a, b = va(7, 8, 9)\n"
			+ "r.va = n .. a .. b .. #{va()}\n"
			+ "local function down(i, acc) if i == 0 then return acc end return down(i - 1, acc + i) end\n"
			+ "r.tail = down(500, 0)\n"
			+ "local s = '' for i = 10, 1, -3 do s = s .. i .. ',' end r.neg = s\n"
			+ "local big = {BIG}\n"
			+ "r.big = #big .. ':' .. big[51] .. ':' .. big[60]\n"
			+ "local seven, two, m7 = 7, 2, -7\n"
			+ "r.arith = seven / two .. ',' .. m7 % 3 .. ',' .. seven % -3 .. ',' .. two ^ 10 .. ',' .. -seven\n"
			+ "r.cat = 1 .. 'x' .. m7\n"
			+ "r.cmp = (1 < two and 'b' > 'a' and two <= 2 and not ('abc' >= 'abd') and 'x' ~= 'y' and n == 3) and 'ok' or 'bad'\n"
			+ "local t = {} t[1] = env.ints[1] t[2] = 'b' t[4] = 'd' t[3] = 'c' env.ints[2] = t[2]\n"
			+ "r.border = #t .. t[1] t[4] = nil r.border = r.border .. #t\n"
			+ "local obj = {n = 5} function obj:add(x) return self.n + x end r.self = obj:add(2)\n"
			+ "r.native = env.twice(function(x) return x * 2 end, 21)\n"
			+ "print('p', 1, nil, true)\n"
			+ "return r\n";

	static byte[] compile(String src, String name, int format, boolean little) throws Exception {
		org.luaj.vm2.Prototype p = LuaC.compile(new ByteArrayInputStream(src.getBytes("UTF-8")), name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Debug info is kept, so error messages can name chunk and line. Number format and byte
		// order come from the caller.
		DumpState.dump(p, out, false, format, little);
		return out.toByteArray();
	}

	@Test
	public void runsScriptInEveryChunkFormat() throws Exception {
		StringBuffer big = new StringBuffer();
		// 60 entries are more than the 50 fields Lua 5.1 sets per SETLIST, so the constructor
		// flushes twice, and big[51] checks the second batch.
		for (int i = 1; i <= 60; i++)
			big.append(i).append(i < 60 ? "," : "");
		String src = SCRIPT.replace("BIG", big.toString());
		int[] formats = { DumpState.NUMBER_FORMAT_FLOATS_OR_DOUBLES, DumpState.NUMBER_FORMAT_INTS_ONLY };
		// Every chunk must give the same results in both number formats and both byte orders.
		for (int f = 0; f < 2; f++) {
			for (int le = 0; le < 2; le++) {
				ByteArrayOutputStream printed = new ByteArrayOutputStream();
				// A new Vm and tables for each run, so nothing carries from one format to the
				// next.
				final Vm vm = new Vm(new PrintStream(printed, true), (byte) 0);
				Table env = new DefaultTable(), ints = new DefaultTable();
				ints.put(new Integer(1), "a"); // as Java code fills a table
				env.put("ints", ints);
				env.put("twice", new Resolver() { // calls its Lua argument back through the same Vm
					public int resolve(CallFrame frame, int argCount) {
						return frame.pushSlot(vm.call(frame.getSlot(0), frame.getSlot(1), null, null));
					}
				});
				Callable chunk = Vm.load(compile(src, "t", formats[f], le == 1), "test.lua", vm.getGlobals());
				Table r = (Table) vm.call(chunk, env, null, null);
				String where = "format " + formats[f] + " little " + le;
				// Worked values: 7 / 2 = 3 and 7 % -3 = -2 in integers, down(500) = 500 * 501 / 2
				// = 125250, and va gives 3, 7, 8 with #{va()} = 1. The border goes from 4 to 3
				// once t[4] is nil.
				String[] expected = { "shared", "2", "loop", "123", "va", "3781", "tail", "125250", "neg",
						"10,7,4,1,", "big", "60:51:60", "arith", "3,2,-2,1024,-7",
						"cat", "1x-7", "cmp", "ok", "border", "4a3", "self", "7", "native", "42" };
				for (int i = 0; i < expected.length; i += 2)
					assertEquals(where + " " + expected[i], expected[i + 1], Convert.toText(r.get(expected[i])));
				assertEquals("b", ints.get(new Integer(2)));
				// print separates its values with tabs and writes nil and booleans as words.
				assertEquals("p\t1\tnil\ttrue", printed.toString().trim());
			}
		}
	}

	@Test
	public void errorNamesChunkAndLine() throws Exception {
		String src = "local function f(t)\n  return t.x + 1\nend\nlocal y = f(nil)\nreturn y\n";
		Vm vm = new Vm(System.out, (byte) 0);
		try {
			vm.call(Vm.load(compile(src, "e", 0, true), "err.luac", vm.getGlobals()), null, null, null);
			fail("no error");
		} catch (RuntimeException e) {
			String m = e.getMessage();
			assertTrue(m, m.indexOf("attempt to index a nil value") >= 0);
			assertTrue(m, m.indexOf("at err.luac:2\nat err.luac:4") >= 0);
		}
	}

	@Test
	public void readsChunkOf64BitLuac() {
		// "return 'ok'" as 64-bit luac writes it: little endian, int 4, size_t 8, double numbers
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(128).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put(new byte[] { 27, 'L', 'u', 'a', 0x51, 0, 1, 4, 8, 4, 8, 0 });
		b.putLong(0).putInt(0).putInt(0).put(new byte[] { 0, 0, 2, 2 }); // no source, lines, ups, params, vararg, stack
		b.putInt(3).putInt(1).putInt(30 | 2 << 23).putInt(30 | 1 << 23); // LOADK 0 0; RETURN 0 2; RETURN 0 1
		b.putInt(1).put((byte) 4).putLong(3).put(new byte[] { 'o', 'k', 0 }); // constant "ok"
		b.putInt(0).putInt(0).putInt(0).putInt(0); // protos, lines, locals, upvalue names
		Vm vm = new Vm(System.out, (byte) 0);
		// array() hands over all 128 bytes, zeros after the chunk's end included.
		assertEquals("ok", vm.call(Vm.load(b.array(), "64.luac", vm.getGlobals()), null, null, null));
	}
}
