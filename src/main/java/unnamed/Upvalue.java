package unnamed;

/** A variable captured by a closure: open (in owner.slots[index]) while owner is set, then closed in value. */
public final class Upvalue {

	public int index;
	public Object value;
	public CallStack owner;

	final Object get() {
		return owner != null ? owner.slots[index] : value;
	}

	final void set(Object v) {
		if (owner != null)
			owner.slots[index] = v;
		else
			value = v;
	}
}
