/*
 * Runnable that decodes an encoded image byte array and shows the result in the presenter's dark
 * image view. It touches views, so it has to run on the UI thread.
 */
package app.face.metadata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

/**
 * Decodes the given image and shows it in the dark screen view
 */
public class DarkScreenImageTask implements Runnable {
    public final LivenessCaptureController presenter;
    public final byte[] imageBytes;

    public DarkScreenImageTask(LivenessCaptureController presenter, byte[] imageBytes) {
        this.presenter = presenter;
        this.imageBytes = imageBytes;
    }

    @Override
    public void run() {
        // decodeByteArray returns null for bytes it cannot decode, which leaves the view with no
        // image.
        Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        presenter.darkImageView.setImageBitmap(image);
        presenter.darkImageView.setVisibility(View.VISIBLE);
        presenter.darkImageView.invalidate();
        // The layout request triggers the dark view's global layout listener, which sets
        // darkSettled while imageUpdating is true.
        presenter.darkImageView.requestLayout();
    }
}
