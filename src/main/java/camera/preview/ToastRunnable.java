/*
 * Holds the activity, text and duration until run, then creates and shows the toast in one call.
 */
package camera.preview;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a toast; posted to the UI thread.
 */
public class ToastRunnable implements Runnable {
    private final Activity activity;
    private final String text;
    private final int duration;

    public ToastRunnable(Activity activity, String text, int duration) {
        this.activity = activity;
        this.text = text;
        this.duration = duration;
    }

    @Override
    public void run() {
        // The duration goes to Toast.makeText unchanged, so it should be Toast.LENGTH_SHORT or
        // LENGTH_LONG.
        Toast.makeText(activity, text, duration).show();
    }
}
