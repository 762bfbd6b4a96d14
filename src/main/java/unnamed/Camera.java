/*
 * Keeps the view's top-left corner in pixels << 10. update() moves it to the followed actor unless
 * the view is locked, clamps it to the map view and passes the whole-pixel position to that view.
 * Through attachForm and commandAction it also sends a form's OK and Cancel back to the Container
 * that opened the form, then shows the game screen again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

// The view on the level (top-left in pixels << 10) and the bridge to the device.
// The game loop calls update() after GameEngine.update(), before painting.
public final class Camera extends Container implements CommandListener {
    private final MIDlet midlet;
    private final Displayable gameScreen;
    private final DeviceDisplay display;
    private int x;
    private int y;
    private boolean locked;
    private Actor target;
    private Sprite mapView;
    private Container formOwner;
    private Form form;

    public Camera(MIDlet midlet, Displayable gameScreen) {
        this.midlet = midlet;
        this.gameScreen = gameScreen;
        this.display = new DeviceDisplay(Display.getDisplay(midlet));
    }

    // Before each level: top-left of the map, nothing followed, unlocked.
    public final void initialize() {
        this.x = 0;
        this.y = 0;
        this.locked = false;
        this.target = null;
        this.mapView = null;
    }

    public final void update() {
        if (!this.locked && this.target != null) {
            // Puts the followed foot 160 px from the left and 150 px from the top of the 320x240
            // screen; for example, a foot at x 500 << 10 gives a view x of 340 << 10.
            this.x = this.target.getX() - (160 << 10);
            this.y = this.target.getY() - (150 << 10);
        }
        if (this.mapView != null) {
            // The subtraction binds before the shift, so the limit is (getGridWidth() - 320) <<
            // 10. A grid narrower than the screen gives a negative limit, which max(0, …) pins to
            // 0; this clamp runs even while the view is locked.
            this.x = Math.max(0, Math.min(this.x, this.mapView.getGridWidth() - 320 << 10));
            this.y = Math.max(0, Math.min(this.y, this.mapView.getGridHeight() - 240 << 10));
            // The map view only gets whole pixels; the low 10 bits are dropped.
            this.mapView.setLocation(this.x >> 10, this.y >> 10);
        }
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // Locked: the view stays where it is put.
    public final boolean isLocked() {
        return this.locked;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void lockMap() {
        this.locked = true;
    }

    public final void unlockMap() {
        this.locked = false;
    }

    public final Actor getTarget() {
        return this.target;
    }

    public final void setTarget(Actor actor) {
        this.target = actor;
    }

    public final void follow(Actor actor) {
        this.target = actor;
    }

    // The player.
    public final void setPlayer(Actor actor) {
        this.target = actor;
    }

    public final void follow(Sprite view) {
        this.setMapView(view);
    }

    public final void setMapView(Sprite view) {
        this.mapView = view;
        if (view != null) {
            // A newly attached view starts at the camera's current pixel position, so it lines up
            // before the next update().
            view.setPosition(this.x >> 10, this.y >> 10);
        }
    }

    public final MIDlet getMidlet() {
        return this.midlet;
    }

    public final DeviceDisplay getDisplay() {
        return this.display;
    }

    // The form's OK and Cancel come back to owner (a Container) through commandAction.
    public final void attachForm(Screen owner, Form form) {
        // The cast throws if owner is not a Container.
        this.formOwner = (Container) owner;
        this.form = form;
    }

    public final void commandAction(Command command, Displayable source) {
        int type = command.getCommandType();
        if (type == Command.OK) {
            // If handleForm rejects the input, the form stays on screen and onFormEvent is not
            // called.
            if (!this.formOwner.handleForm(this.form)) {
                return;
            }
            this.formOwner.onFormEvent(this.form, type);
        } else if (type == Command.CANCEL) {
            this.formOwner.onFormEvent(this.form, type);
        } else {
            // Other command types leave the display as it is.
            return;
        }
        // Reached only after an accepted OK or a Cancel.
        this.display.setCurrent(this.gameScreen);
    }
}
