package app.face.metadata;

import android.view.ViewTreeObserver;

/**
 * On layout of the dark image view, if updating - mark the dark image as settled
 */
public class LayoutWatchListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LivenessCaptureController presenter;

    public LayoutWatchListener(LivenessCaptureController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onGlobalLayout() {
        // Leaves imageUpdating set. Only ReadyLayoutListener clears it, so the dark view can
        // report before the bright one.
        if (presenter.imageUpdating.get()) {
            presenter.darkSettled.set(true);
            long settledAt = System.currentTimeMillis();
        }
    }
}
