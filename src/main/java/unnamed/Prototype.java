package unnamed;

/** A compiled Lua function as read from a chunk. */
public final class Prototype {

	public boolean hasVarargs;
	public int stackSize;
	public int paramCount;
	public int upvalueCount;
	public int[] code;
	public int[] lines;
	public Object[] constants;
	public Prototype[] prototypes;
	String name;

	/** The chunk name, as tracebacks show it. */
	public String toString() {
		return name;
	}
}
