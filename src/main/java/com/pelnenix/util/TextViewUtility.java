/*
 * Rewrites a TextView's URL spans by copying its text into a SpannableString, swapping each
 * URLSpan for a LinkSpan with the same range and flags, and setting the copy back. stripUnderlines
 * makes spans with no context, so their clicks fall back to URLSpan's own handling.
 * setNavigatorForLinks adds the context and keeps an earlier no-underline choice, so
 * stripUnderlines must run first: the other order drops the navigation.
 */
package com.pelnenix.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Helpers for the links in a TextView's text.
 */
public final class TextViewUtility {

    private static final String TAG = TextViewUtility.class.getSimpleName();

    private TextViewUtility() {
    }

    /**
     * Draws the text's links without underline.
     */
    public static void stripUnderlines(TextView textView) {
        // The spans are replaced in this copy, and the copy is then set on the view.
        Spannable text = new SpannableString(textView.getText());
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            replace(text, span, new LinkSpan(span.getURL(), false, null, null));
        }
        textView.setText(text);
    }

    /**
     * Makes the text's links open through IntentBuilder; opening a web page is logged in the
     * analytics under the given context.
     */
    public static void setNavigatorForLinks(TextView textView, Context context, TrackedParameterContext metricContext) {
        Spannable text = new SpannableString(textView.getText());
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            // A span not yet replaced keeps the default underline, while a LinkSpan from
            // stripUnderlines passes its false on.
            boolean underline = !(span instanceof LinkSpan) || ((LinkSpan) span).underline;
            replace(text, span, new LinkSpan(span.getURL(), underline, context, metricContext));
        }
        textView.setText(text);
    }

    /**
     * Start, end and flags are read before removeSpan because a detached span reports -1 and 0.
     */
    private static void replace(Spannable text, Object oldSpan, Object newSpan) {
        int start = text.getSpanStart(oldSpan);
        int end = text.getSpanEnd(oldSpan);
        int flags = text.getSpanFlags(oldSpan);
        text.removeSpan(oldSpan);
        text.setSpan(newSpan, start, end, flags);
    }

    /**
     * A URL span that may be drawn without underline and may open its URL through IntentBuilder.
     */
    private static class LinkSpan extends URLSpan {
        final boolean underline;
        private final Context context;
        private final TrackedParameterContext metricContext;

        LinkSpan(String url, boolean underline, Context context, TrackedParameterContext metricContext) {
            super(url);
            this.underline = underline;
            this.context = context;
            this.metricContext = metricContext;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // This runs after URLSpan's own styling, so it overrides the underline that URLSpan
            // turns on.
            ds.setUnderlineText(underline);
        }

        @Override
        public void onClick(View widget) {
            // No context means the span came from stripUnderlines, so the click is left to
            // URLSpan's default.
            if (context == null) {
                super.onClick(widget);
                return;
            }
            String url = getURL();
            // Only http and https URLs are logged as web page visits; links with other schemes
            // still open but are not counted.
            if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                AnalyticsEngine.logExternalWebPageMetrics(metricContext, url);
            }
            try {
                context.startActivity(new IntentBuilder().buildIntentFromUrl(context, url));
            } catch (NullIntentException e) {
                CCLogger.warn(TAG, "onClick", "no app opens " + url);
            }
        }
    }
}
