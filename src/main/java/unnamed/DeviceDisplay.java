package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// The phone's display as Camera.getDisplay() hands it out.
public final class DeviceDisplay {
    private final Display display;

    DeviceDisplay(Display display) {
        this.display = display;
    }

    public final void setCurrent(Displayable screen) {
        this.display.setCurrent(screen);
    }

    // Shows a message for millis ms, then the form next.
    public final void alert(String title, String text, int millis, Form next) {
        Alert alert = new Alert(title, text, null, null);
        alert.setTimeout(millis);
        this.display.setCurrent(alert, next);
    }
}
