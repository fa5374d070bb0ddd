/*
 * Runnable that calls the given controller's onCancelled; onFeedbackUpdate runs it on a new
 * thread.
 */
package app.face.metadata;

public class CaptureRunnable implements Runnable {
    public final LivenessCaptureController owner;

    public CaptureRunnable(LivenessCaptureController controller) {
        this.owner = controller;
    }

    @Override
    public void run() {
        this.owner.onCancelled();
    }
}
