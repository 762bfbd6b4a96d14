package unnamed;

import java.util.Vector;

// A node of the screen tree; every Screen is a Container.
public interface Screen {
    void clearChildren();

    void forwardEvent(int event, Object source, Object value);

    void onExit();

    void paint(Canvas canvas);

    void dispatchKey(int key, int kind);

    boolean isFocused();

    boolean isVisible();

    void setFocused(boolean focused);

    Vector getModals();

    void update();

    void addChild(Screen child);

    void removeChild(Screen child);

    void pushModal(Screen modal);
}
