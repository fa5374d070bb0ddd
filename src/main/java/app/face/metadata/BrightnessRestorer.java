/*
 * Runnable tied to one presenter and one activity: it puts that activity's window at maximum
 * brightness and only afterwards opens the presenter's brightLock, so the lock never opens before
 * the new brightness is applied.
 */
package app.face.metadata;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Sets the window to full brightness and releases the bright lock
 */
public class BrightnessRestorer implements Runnable {
    public final LivenessCaptureController presenter;
    public final Activity activity;

    public BrightnessRestorer(final LivenessCaptureController presenter, final Activity activity) {
        this.presenter = presenter;
        this.activity = activity;
    }

    @Override
    public void run() {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        // screenBrightness takes values from 0 to 1, so 1.0f is the brightest setting.
        layout.screenBrightness = 1.0f;
        // Changes to the attributes object take effect only once they are passed back through
        // setAttributes.
        window.setAttributes(layout);
        presenter.brightLock.open();
    }
}
