package com.google.firebase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;

/**
 * Stand-in (stubs/) for the Firebase SDK's app holder: gives the other stand-ins the application
 * context and completes their tasks on the main thread after the call returns, as Firebase does.
 */
public class FirebaseApp {
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> Task<T> onMainThread(Callable<T> work) {
        return onMainThread(0, work);
    }

    /** Completes after the given time, as a call over the network does. */
    public static <T> Task<T> onMainThread(long delayMillis, Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        }, delayMillis);
        return source.getTask();
    }
}
