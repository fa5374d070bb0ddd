package com.zenvovo.imprivataid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zenvovo.stubs.cloud.CloudStandIn;
import com.zenvovo.stubs.crypto.DeviceRobolectricTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would and shows its first screen: TheApp created from the manifest,
 * the CTS stand-in on loopback with the ctsHost setting pointed at it, FCM's token handed over,
 * the launcher started from MAIN/LAUNCHER. Prints the activity shown with its visible texts and
 * saves a screenshot to target/start-screen.png. Run it with the README's start command.
 */
@RunWith(DeviceRobolectricTestRunner.class)
@Config(application = TheApp.class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudStandIn standIn = AppTestSupport.pointAtStandIn();
        try {
            AppTestSupport.fcmDeliversToken("fcm-" + System.currentTimeMillis());
            Activity shown = AppTestSupport.launch();

            System.out.println("Activity shown: " + shown.getClass().getName());
            for (String text : AppTestSupport.visibleTexts(shown)) {
                System.out.println("  " + text);
            }
            View screen = shown.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            standIn.stop();
            AppTestSupport.closeDatabase();
        }
    }
}
