/*
 * Wraps a Vector as a first-in, first-out list: add appends, pop and removeHead take from the
 * front, and get indexes modulo the size so positions wrap around. clear also resets cursor.
 */
package unnamed;

import java.util.Vector;

public final class ObjectQueue {
    Vector items = new Vector();
    int cursor;

    public final void add(Object o) {
        this.items.addElement(o);
    }

    public final Object pop() {
        if (this.items == null) {
            return null;
        }
        Object o = this.items.elementAt(0);
        this.items.removeElementAt(0);
        return o;
    }

    public final Object get(int i) {
        return this.items.elementAt(i % this.items.size());
    }

    public final void removeHead() {
        this.items.removeElementAt(0);
    }

    public final void clear() {
        this.items.removeAllElements();
        this.cursor = 0;
    }
}
