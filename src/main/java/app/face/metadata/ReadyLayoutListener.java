package app.face.metadata;

import android.view.ViewTreeObserver;

/**
 * On layout while the image is updating and not in the pre-bright stage - mark the bright image as settled
 * and stop watching, to prevent multiple reports of completion
 */
public class ReadyLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LivenessCaptureController presenter;

    public ReadyLayoutListener(LivenessCaptureController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onGlobalLayout() {
        // Clearing imageUpdating here ends this cycle for both listeners. A later layout,
        // including the dark view's, no longer reports settling.
        if (presenter.imageUpdating.get() && presenter.stage != LivenessCaptureController.CaptureStage.PRE_BRIGHT) {
            presenter.brightSettled.set(true);
            long settledAt = System.currentTimeMillis();
            presenter.imageUpdating.set(false);
        }
    }
}
