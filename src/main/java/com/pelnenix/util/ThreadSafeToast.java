/*
 * Shows a toast from any thread. The constructors capture the text and duration, and show() builds
 * the Toast directly when already on the main thread; otherwise it posts the same work to a
 * Handler on the main looper.
 */
package com.pelnenix.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;

public class ThreadSafeToast
{
    private String message;
    private int duration;

    public ThreadSafeToast(String message, int duration) {
        this.message = message;
        this.duration = duration;
    }

    public ThreadSafeToast(int messageId, int duration) {
        // The resource is resolved here, so the application context must already be available when
        // this constructor runs.
        this.message = ApplicationDelegate.getContext().getResources().getString(messageId);
        this.duration = duration;
    }

    public void show()
    {
        Runnable runnable = new Runnable() {
            public void run() {
                Toast.makeText(ApplicationDelegate.getContext(), message, duration).show();
            }
        };
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        } else {
            runnable.run();
        }

    }
}
