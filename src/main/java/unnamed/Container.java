/*
 * Base for screens arranged in a tree, where each node has ordinary children and a stack of modal
 * screens. Children are painted and closed by the node, while the topmost modal takes key input
 * ahead of the node itself. Keys go down through the modal stacks, and forwardEvent climbs up
 * through the parents so the root can react. Pushing a modal sends event 0 with data 1 upward, and
 * removing one sends event 0 with data 0.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Form;

public abstract class Container implements Screen {

    private boolean visible = true;
    private boolean focused = false;

    private Vector modals;
    private Vector children;

    private Container parent;

    public final void detach() {
        // * check if it has a parent
        if (this.parent != null) {
            // A screen on its parent's modal stack is taken off it, announced with event 0 and
            // data 0, and closed; otherwise it is removed as an ordinary child.
            if ((this.parent.modals != null && (this.parent.modals.removeElement(this))) != false) {
                this.parent.forwardEvent(0, this, new Integer(0));
                this.onExit();
            } else {
                // remove me from my parent as a child
                this.parent.removeChild(this);
            }
        }
    }

    /**
     * Modals are emptied recursively, announced as removed and closed; children are only closed,
     * not cleared in turn.
     */
    public final void clearChildren() {
        int count;
        if (this.modals != null) {
            count = 0;
            while (count < this.modals.size()) {
                Screen toBeDeleted;
                (toBeDeleted = (Screen) (this.modals.elementAt(count))).clearChildren();
                toBeDeleted.forwardEvent(0, toBeDeleted, new Integer(0));
                toBeDeleted.onExit();
                count++;
            }
            this.modals.removeAllElements();
        }

        if (this.children != null) {
            count = 0;
            while (count < this.children.size()) {
                ((Screen) (this.children.elementAt(count))).onExit();
                count++;
            }
            this.children.removeAllElements();
        }
    }

    /**
     * Only children are painted here, not modals, and the visible flag is not checked.
     */
    public void paint(Canvas canvas) {
        if (this.children == null)
            return;

        for (int i = 0; i < this.children.size(); ++i) {
            ((Screen) (this.children.elementAt(i))).paint(canvas);
        }

    }

    public void update() {
    }

    /**
     * child must be a Container, since its parent link is set through a cast; that link lets
     * detach and forwardEvent reach this node.
     */
    public final void addChild(Screen child) {
        if (this.children == null) {
            this.children = new Vector(2, 2);
        }
        ((Container) child).parent = this;
        this.children.addElement(child);
    }

    public final void removeChild(Screen child) {
        if ((this.children == null) || (child == null))
            return;

        // onExit runs only if the child was actually in the list.
        if (this.children.removeElement(child))
            child.onExit();
    }

    public final void pushModal(Screen modal) {
        if (this.modals == null) {
            this.modals = new Vector(2, 2);
        }

        this.modals.addElement(modal);
        ((Container) modal).parent = this;
        this.forwardEvent(0, modal, new Integer(1));
    }

    public final boolean isModal(Screen screen) {
        if (this.modals == null)
            return false;
        else
            return modals.contains(screen);
    }

    public final boolean isFocused() {
        return this.focused;
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean flag) {
        this.visible = flag;
    }

    public void onExit() {
    }

    public void onKey(int key, int kind) {
    }

    public final void dispatchKey(int key, int kind) {
        // The last pushed modal gets the key and passes it on down its own modal stack.
        if ((this.modals != null) && (this.modals.size() > 0)) {
            ((Screen) (this.modals.lastElement())).dispatchKey(key, kind);
        } else {
            this.onKey(key, kind);
        }
    }

    public void forwardEvent(int command, Object source, Object data) {
        if (this.parent != null) {
            this.parent.forwardEvent(command, source, data);
        }
    }

    public final Vector getModals() {
        return this.modals;
    }

    public boolean handleForm(Form form) {
        return true;
    }

    public void onFormEvent(Form form, int commandType) {
    }

}
