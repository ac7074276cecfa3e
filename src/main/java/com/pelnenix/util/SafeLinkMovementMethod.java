/*
 * Handles touches on links in a TextView like the standard link movement method. If no activity
 * can open a tapped link, it catches the exception, logs a warning and reports the touch as
 * unhandled.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class SafeLinkMovementMethod extends LinkMovementMethod {
    private static final String TAG = SafeLinkMovementMethod.class
            .getSimpleName();

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
            android.view.MotionEvent event) {
        boolean returnValue;
        try {
            returnValue = super.onTouchEvent(widget, buffer, event);
            // On release, the selection is dropped even after a link was tapped, so no span stays
            // selected.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Selection.removeSelection(buffer);
            }
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, e.toString());
            returnValue = false;
        }
        return returnValue;
    }
}
