/*
 * Script table contract: metatable access, keyed get, put and remove, integer-index reads and
 * size.
 */
package unnamed;

public interface Table {
    void setMetatable(Table metatable);

    Table getMetatable();

    void put(Object key, Object value);

    Object get(Object key);

    Object rawGetIndex(int idx);

    Object remove(Object key);

    int size();
}
