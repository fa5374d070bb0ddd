package com.belvaza.face_liveness.api;

import android.app.Activity;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import app.face.metadata.LivenessSession;

/**
 * Reports an uncaught exception through the session's error callback on a separate thread, then
 * blocks the failing thread until the report is done or it is interrupted and ends the process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
  private Activity mActivity;
  private Context mContext;
  private Thread.UncaughtExceptionHandler mDefaultCaughtExceptionHandler;
  /**
   * Held weakly so this handler does not keep the session alive.
   */
  public WeakReference<LivenessSession> mLivenessApi;
  private Handler mHandler;
  private HandlerThread mHandlerThread;
  public Thread mFinishThread;
  private Looper mLooper;
  private ConditionVariable mTerminate;
  private AtomicBoolean mOkToQuit = new AtomicBoolean(false);

  public class HandleError implements Runnable {
    public int mError;
    public String mDescription;
    public Looper mHandlerLooper;

    public HandleError(int error, String emsg) {
      mError = error;
      mDescription = emsg;
    }

    public void processError() {
      LivenessSession session = mLivenessApi.get();
      if (session != null && session.errorReporterCallback != null) {
        session.errorReporterCallback.onErrorReporter(mError, mDescription, mContext);
      }
      mOkToQuit.set(true);
    }

    @Override
    public void run() {
      processError();
    }
  }

  public ExceptionHandler(LivenessSession api, Context ctx) {
    super();
    mTerminate = new ConditionVariable();
    mContext = ctx;
    mLivenessApi = new WeakReference<>(api);
    mDefaultCaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
  }

  public void presentException(int error, String emsg) {
    mTerminate.close();
    try {
      // The callback runs on its own looper thread because the calling thread blocks below.
      mHandlerThread = new HandlerThread("ExceptionHandlerThread");
      mHandlerThread.start();
      mHandler = new Handler(mHandlerThread.getLooper());
    } catch (Exception e) {
      return;
    }
    HandleError handler = new HandleError(error, emsg);
    mHandler.post(handler);
    // The process exits once the error has been reported or this thread is interrupted.
    try {
      // block until the report is done or interrupted, then terminate the process
      while (!mOkToQuit.get()) {
        Thread.sleep(100);
      }
    } catch (InterruptedException ie) {
      ie.printStackTrace();
    }
    System.exit(0);
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  public void reset() {
    mContext = null;
    mActivity = null;
    try {
      if (null != mHandlerThread) {
        mHandlerThread.quitSafely();
        // quitSafely lets messages that are already due run first, and join waits for the thread
        // to finish.
        mHandlerThread.join();
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public void setActivity(Activity activity) {
    mActivity = activity;
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    // Every uncaught exception is reported with code 1. The message may be null.
    presentException(1, e.getMessage());
  }
}
