/*
 * Writes raw NV21 frames end to end into one cache file, with no header and no frame boundaries;
 * each startRecording truncates that file. Calls go startRecording, then queueFrame and
 * encodeFrame as frames arrive, then stopRecording, then readRecordedFile. Every method is
 * synchronized on the encoder, so one thread can queue frames while another writes them. A write
 * error closes the stream and is kept, so the next read throws it.
 */
package camera.preview;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

/**
 * Records preview frames to a file in the cache directory: queued NV21 frames are appended by
 * encodeFrame, at most maxFrames of them; readRecordedFile returns the recording.
 */
public class VideoEncoder {
    private final File file;
    private final int maxFrames;
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private FileOutputStream out;
    private int written;
    private IOException failure;

    public VideoEncoder(Context context, int maxFrames) {
        this.file = new File(context.getCacheDir(), "recorded_video.nv21");
        this.maxFrames = maxFrames;
    }

    public synchronized void startRecording() {
        failure = null;
        try {
            out = new FileOutputStream(file, false);
            written = 0;
            queue.clear();
        } catch (IOException e) {
            out = null;
            failure = e;
        }
    }

    public synchronized void queueFrame(byte[] nv21) {
        // The frame is copied so that later changes to the caller's buffer cannot alter it. Frames
        // that arrive while not recording are dropped.
        if (out != null && nv21 != null) queue.add(nv21.clone());
    }

    /** Writes the queued frames; with endOfStream the file is flushed. */
    public synchronized void encodeFrame(boolean endOfStream) {
        if (out == null) return;
        try {
            while (!queue.isEmpty()) {
                byte[] frame = queue.poll();
                // Frames past the limit are still polled and discarded, so the queue always ends
                // up empty. For example, with maxFrames 3 and 5 frames queued, 3 are written and 2
                // are dropped.
                if (written < maxFrames) {
                    out.write(frame);
                    written++;
                }
            }
            if (endOfStream) out.flush();
        } catch (IOException e) {
            failure = e;
            stopRecording();
        }
    }

    public synchronized void stopRecording() {
        if (out == null) return;
        try {
            out.close();
        } catch (IOException ignored) {
        }
        out = null;
    }

    public synchronized byte[] readRecordedFile() throws IOException {
        // A failed recording is reported here, not from encodeFrame.
        if (failure != null) throw new IOException("Recording failed", failure);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
