/*
 * Native function hook taking the active call frame and an argument count.
 */
package unnamed;

public interface Resolver {

    public abstract int resolve(CallFrame callFrame, int argCount);

}
