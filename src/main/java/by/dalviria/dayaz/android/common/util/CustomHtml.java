/*
 * Converts HTML with the platform's Html class, then edits the result in a mutable builder before
 * returning it.
 */
package by.dalviria.dayaz.android.common.util;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

/**
 * Turns article HTML into styled text with android.text.Html. Inline images are left out, since
 * the article shows its images in its own gallery, and the blank lines Html leaves after the last
 * paragraph are cut.
 */
public final class CustomHtml {

    private CustomHtml() {
    }

    public static Spanned fromHtml(String source) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(source));

        // Each image becomes a placeholder character covered by an ImageSpan; removing the span
        // and deleting its range takes out both.
        for (ImageSpan image : text.getSpans(0, text.length(), ImageSpan.class)) {
            int start = text.getSpanStart(image);
            int end = text.getSpanEnd(image);
            text.removeSpan(image);
            text.delete(start, end);
        }

        int end = text.length();
        // Example: "Text\n\n" ends at 6; the loop stops at 4 after the two newlines, so the delete
        // leaves "Text". All-blank text ends empty.
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        text.delete(end, text.length());

        return text;
    }

}
