package unnamed;

import java.util.Hashtable;

/** A Lua table: t[1..array.length] in the array part, other keys in the hash part (numbers keyed as Long). */
public final class DefaultTable implements Table {

	private Object[] array = new Object[0];
	private final Hashtable hash = new Hashtable();
	private Table metatable;

	public void setMetatable(Table metatable) {
		this.metatable = metatable;
	}

	public Table getMetatable() {
		return metatable;
	}

	private static Object normalise(Object key) {
		return key instanceof Number && !(key instanceof Long) ? new Long(((Number) key).longValue()) : key;
	}

	public void put(Object key, Object value) {
		Convert.check(key != null, "table index is nil");
		key = normalise(key);
		if (key instanceof Long) {
			long n = ((Long) key).longValue();
			if (n >= 1 && n <= array.length) {
				array[(int) n - 1] = value;
				return;
			}
			if (n == array.length + 1 && value != null) {
				// append: grow the array part and pull in the keys that now fit
				Object[] a = new Object[Math.max(4, array.length * 2)];
				System.arraycopy(array, 0, a, 0, array.length);
				array = a;
				array[(int) n - 1] = value;
				hash.remove(key);
				for (int i = (int) n + 1; i <= a.length && !hash.isEmpty(); i++)
					a[i - 1] = hash.remove(new Long(i));
				return;
			}
		}
		if (value == null)
			hash.remove(key);
		else
			hash.put(key, value);
	}

	public Object get(Object key) {
		key = normalise(key);
		if (key instanceof Long) {
			long n = ((Long) key).longValue();
			if (n >= 1 && n <= array.length)
				return array[(int) n - 1];
		}
		return key == null ? null : hash.get(key);
	}

	public Object rawGetIndex(int i) {
		return i >= 1 && i <= array.length ? array[i - 1] : hash.get(new Long(i));
	}

	public Object remove(Object key) {
		Object v = get(key);
		if (v != null)
			put(key, null);
		return v;
	}

	/** The border #t. */
	public int size() {
		int n = array.length;
		if (n > 0 && array[n - 1] == null) {
			int lo = 0;
			while (n - lo > 1) { // t[lo] is set (or lo is 0), t[n] is nil
				int m = (lo + n) >>> 1;
				if (array[m - 1] == null)
					n = m;
				else
					lo = m;
			}
			return lo;
		}
		while (hash.get(new Long(n + 1)) != null)
			n++;
		return n;
	}
}
