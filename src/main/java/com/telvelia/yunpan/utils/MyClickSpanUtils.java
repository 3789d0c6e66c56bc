/*
 * Shows a text in a TextView with one part coloured in the app's primary colour and made
 * clickable, and routes a tap on that part to a listener.
 */
package com.telvelia.yunpan.utils;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.telvelia.yunpan.R;

public class MyClickSpanUtils {

    /**
     * Shows fullText in textView with the first occurrence of highLight coloured and clickable;
     * a click on it is reported to listener with textView as the view (so with its id).
     */
    public static void setTextHighLightWithClick(final TextView textView, String fullText, String highLight,
                                                 final boolean underline, final View.OnClickListener listener) {
        SpannableString span = new SpannableString(fullText);
        // Only the first occurrence is marked; when highLight is absent, the text is shown without
        // a span.
        int start = fullText.indexOf(highLight);
        if (start >= 0) {
            final int color = ContextCompat.getColor(textView.getContext(), R.color.primary);
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (listener != null) {
                        listener.onClick(textView);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Replaces the default link look with the primary colour and underlines only
                    // when underline is true.
                    ds.setColor(color);
                    ds.setUnderlineText(underline);
                }
            }, start, start + highLight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(span);
        // ClickableSpan receives taps only through LinkMovementMethod.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the background flash the link would otherwise show when
        // tapped.
        textView.setHighlightColor(Color.TRANSPARENT);
    }
}
