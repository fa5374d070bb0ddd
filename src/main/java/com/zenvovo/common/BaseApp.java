package com.zenvovo.common;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Application base class of the app: the process-wide instance and its context, the main
 * looper's handler, a background executor, and the Android key store opened at start.
 * (Java, so that TheApp's own static getInstance() can hide this one.)
 */
public class BaseApp extends Application {

    private static BaseApp instance;

    private static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());

    private KeyStore keyStore;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (GeneralSecurityException | IOException e) {
            // keyStore is then null, or not loaded
            keyStore = null;
            Log.x(Workflow.crypto, "We were unable to open the Android Keystore", e);
        }
    }

    /**
     * Null until the application's onCreate has run.
     */
    public static BaseApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static void postBackground(Runnable task) {
        backgroundExecutor.execute(task);
    }

    public Handler getMainLooperHandler() {
        return mainLooperHandler;
    }

    /**
     * The "AndroidKeyStore", loaded in onCreate; null when it could not be opened.
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }
}
