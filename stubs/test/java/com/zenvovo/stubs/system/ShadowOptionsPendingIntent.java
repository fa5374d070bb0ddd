package com.zenvovo.stubs.system;

import android.app.PendingIntent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Stand-in for the system side of PendingIntent.send(Bundle options) (API 34+): Robolectric's
 * shadow passes that call on with no context and fails; here it is sent from the application
 * context as the system sends it, with the options.
 */
@Implements(PendingIntent.class)
public class ShadowOptionsPendingIntent extends ShadowPendingIntent {

    @Implementation
    protected void send(Bundle options) throws PendingIntent.CanceledException {
        send(RuntimeEnvironment.getApplication(), 0, null, null, null, null, options);
    }
}
