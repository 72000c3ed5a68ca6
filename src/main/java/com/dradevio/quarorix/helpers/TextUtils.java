/*
 * Removes one kind of inline tag pair from text and styles the text that was inside it. treatTags
 * finds each opening and closing marker, removes both and records where the inner text now sits.
 * It then hands every recorded range to the filter's applyTagStyle on the resulting
 * SpannableString. StyleTagFilter subclasses supply the tag name and the styling.
 */
package com.dradevio.quarorix.helpers;

import android.text.SpannableString;
import android.util.Pair;

import java.util.ArrayList;

public class TextUtils {

    /**
     * Subclasses give the tag name without angle brackets and style the span from start up to end,
     * with end exclusive.
     */
    public static abstract class StyleTagFilter {
        private String tag;

        public StyleTagFilter(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

        public abstract void applyTagStyle(SpannableString spannedFullText, int start, int end);
    }

    public static SpannableString treatTags(String fullText, StyleTagFilter tagFilter) {
        fullText.toString();

        ArrayList<Pair<Integer, Integer>> tagLocations = new ArrayList<Pair<Integer, Integer>>();

        String tag = tagFilter.getTag();
        String startTag = "<" + tag + ">";
        String endTag = "</" + tag + ">";

        String finalText = fullText;
        int startIndex = 0, endIndex = 0;
        // Each pass searches from the start of the text, which shrinks with every pass, and the
        // loop stops once either marker is no longer found.
        while (startIndex != -1 && endIndex != -1) {
            startIndex = finalText.indexOf(startTag);

            if (startIndex == -1) break;

            endIndex = finalText.indexOf(endTag);

            if (endIndex == -1) break;

            finalText = finalText.substring(0, startIndex) + finalText.substring(startIndex + startTag.length());
            // The end index moves back by the opening tag's length because that tag has just been
            // removed in front of it. For tag b on "a<b>xy</b>", start is 1 and end 6 becomes 3,
            // which leaves "axy" with the range 1 to 3 covering "xy".
            endIndex = endIndex - startTag.length();
            finalText = finalText.substring(0, endIndex) + finalText.substring(endIndex + endTag.length());

            tagLocations.add(new Pair<Integer, Integer>(startIndex, endIndex));
        }

        SpannableString spannedFullText = new SpannableString(finalText);

        for (Pair<Integer, Integer> loc : tagLocations) {
            // Styles are applied only after all markers have been removed and the SpannableString
            // has been built from the final text.
            tagFilter.applyTagStyle(spannedFullText, loc.first, loc.second);
        }

        return spannedFullText;
    }

}
