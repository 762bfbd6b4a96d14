package unnamed;

/** Lua value conversions. */
public final class Convert {

	/** A Long for a Long, an Integer or a numeric string, else null. */
	public static Long toLong(Object o) {
		if (o instanceof Long)
			return (Long) o;
		if (o instanceof Integer)
			return new Long(((Integer) o).longValue());
		if (o instanceof String) {
			String s = ((String) o).trim();
			try {
				if (s.startsWith("0x") || s.startsWith("0X"))
					return new Long(Long.parseLong(s.substring(2), 16));
				return new Long(Long.parseLong(s));
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	/** A number as an int, 0 for nil (a field a data table leaves out). */
	static int toInt(Object o) {
		Long n = toLong(o);
		return n == null ? 0 : (int) n.longValue();
	}

	/** A value as text, null for nil (optional fields). */
	public static String toText(Object o) {
		return o == null ? null : o.toString();
	}

	public static void check(boolean cond, String message) {
		if (!cond)
			throw new RuntimeException(message);
	}
}
