/*
 * Declares native methods backed by the knomi library, which the static block loads once when the
 * class is initialized.
 */
package com.belvaza.face_liveness.component;

import android.util.Log;

public class Utility {

    public native void initlib();
    public native void g();
    public native void a(byte[] input, int inputOffset, byte[] input2, int inputSize, int num, byte[] Session, int IV, byte[][] Output, int[] output_len);
    public native void b(byte[][] Out, int[] out_len);

    static {
        // Exception and UnsatisfiedLinkError are caught here.
        try {
            System.loadLibrary("knomi");
        } catch(Exception | UnsatisfiedLinkError e) {
            // A load failure is only logged, so any later call to these native methods throws
            // UnsatisfiedLinkError.
            Log.e("ServerPackageGenerato","Knomi library load failure: "+e.getMessage());
        }
    }

}
