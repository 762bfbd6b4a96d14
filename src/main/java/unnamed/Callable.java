package unnamed;

/** A Lua function: a prototype with its environment and upvalues. */
public final class Callable {

	public Prototype prototype;
	public Table environment;
	public Upvalue[] upvalues;

	public Callable(Prototype prototype, Table environment) {
		this.prototype = prototype;
		this.environment = environment;
		this.upvalues = new Upvalue[prototype.upvalueCount];
	}
}
