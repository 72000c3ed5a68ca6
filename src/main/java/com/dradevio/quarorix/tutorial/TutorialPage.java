/*
 * Shows one tutorial page built from three resource ids passed as fragment arguments. onCreate
 * reads and checks the ids, and onCreateView fills the title, illustration and body from those
 * that are positive. The body text may carry one <blue> or <orange> tag pair.
 * createColoredSpannable strips the tags and colors the enclosed text, and the rest of the text
 * gets the default content color.
 */
package com.dradevio.quarorix.tutorial;

import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradevio.quarorix.R;

public class TutorialPage extends Fragment {

    /**
     * Bundle keys that TutorialPageFactory.build() writes.
     */
    public static final String ARG_TITLE_RES = "TITLE_RES";
    public static final String ARG_CONTENT_RES = "CONTENT_RES";
    public static final String ARG_ILLUSTRATION_RES = "ILLUSTRATION_RES";

    int titleResource;
    int contentResource;
    int illustrationResource;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key yields -1, which the check below rejects. With no arguments bundle at
            // all, the fields keep their default 0 and the check passes.
            titleResource = getArguments().getInt(ARG_TITLE_RES, -1);
            contentResource = getArguments().getInt(ARG_CONTENT_RES, -1);
            illustrationResource = getArguments().getInt(ARG_ILLUSTRATION_RES, -1);
        }

        if (titleResource == -1 || contentResource == -1 || illustrationResource == -1) {
            throw new IllegalArgumentException("TutorialPage must be initialized with " +
                    "\"" + ARG_TITLE_RES + "\", \"" + ARG_CONTENT_RES + "\" and \"" + ARG_ILLUSTRATION_RES + "\" arguments");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.tutorial_page, container, false);

        // Ids of 0 are skipped, so the all-zero placeholder page shows only the bare layout.
        if (titleResource > 0) {
            ((TextView) view.findViewById(R.id.tutorial_page_title)).setText(titleResource);
        }

        if (illustrationResource > 0) {
            ImageView imageView = (ImageView) view.findViewById(R.id.tutorial_illustration);
            imageView.setImageDrawable(getResources().getDrawable(illustrationResource));
        }

        if (contentResource > 0) {
            TextView bodyView = (TextView) view.findViewById(R.id.tutorial_page_content);

            String content = getString(contentResource);
            Spannable spanned;

            // Blue is checked first. Text that contains both tags gets only the blue range
            // colored, and its orange tags stay as literal text.
            if (content.contains("<blue>")) {
                spanned = createColoredSpannable(content, "blue", R.color.blue_tutorial);
            } else if (content.contains("<orange>")) {
                spanned = createColoredSpannable(content, "orange", R.color.orange);
            } else {
                spanned = new SpannableString(content);
                spanned.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.tutorial_page_content_text_color)), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            bodyView.setText(spanned);
        }

        return view;
    }

    /**
     * Example: "Air is <blue>clean</blue> now" gives start 7. With the opening tag removed, the
     * closing tag sits at 12, so "Air is clean now" is colored over 7..12, the word "clean". Only
     * the first pair sets the range, but every copy of both tags is removed. The closing tag must
     * follow the opening one; otherwise end is -1 or below start and setSpan throws.
     */
    private Spannable createColoredSpannable(String content, String tag, @ColorRes int colorRes) {
        int start = content.indexOf("<" + tag + ">");
        content = content.replace("<" + tag + ">", "");
        int end = content.indexOf("</" + tag + ">");
        content = content.replace("</" + tag + ">", "");
        Spannable spanned = new SpannableString(content);
        // The base color covers the whole string first, and the tag color is added afterwards over
        // the tagged range.
        spanned.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.tutorial_page_content_text_color)), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanned.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), colorRes)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanned;
    }

    /**
     * Returns 0 for the placeholder page.
     */
    public int getIllustrationResource() {
        return illustrationResource;
    }
}
