/*
 * A single tab that inflates a title text and an indicator into itself, stacked vertically and
 * centred, with a minimum width taken from a dimension resource. It can be set up in XML through
 * the tab_title and tab_selected attributes, or in code through setTitle. TabBar builds it with
 * null attributes, so there the title starts empty and the indicator starts unselected.
 */
package com.dradevio.quarorix.main.details;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradevio.quarorix.R;

public class TabView extends LinearLayout {
    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With null attrs the typed array holds no values, so the loop below does nothing and the
        // defaults stay.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TabView);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this tab and findViewById
        // on this can find them.
        inflater.inflate(R.layout.view_details_tab, this, true);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        setMinimumWidth((int) getContext().getResources().getDimension(R.dimen.details_indicator_width));
        String title = "";
        boolean selected = false;
        // Walks only the attributes that are actually set; indexes other than the two handled ones
        // are ignored.
        for (int i = 0; i < typedArray.getIndexCount(); i++) {
            int index = typedArray.getIndex(i);
            switch (index) {
                case R.styleable.TabView_tab_selected:
                    selected = typedArray.getBoolean(index, false);
                    break;
                case R.styleable.TabView_tab_title:
                    title = typedArray.getString(index);
                    break;
            }
        }
        // The array is released after the last read and cannot be used afterwards.
        typedArray.recycle();

        ((TextView) findViewById(R.id.details_tab_title_text_view)).setText(title);
        // The selected attribute is applied to the indicator view only.
        findViewById(R.id.details_tab_indicator).setSelected(selected);
    }

    /**
     * Reads the title straight from the text view each time; it is not cached.
     */
    public CharSequence getTitle() {
        return ((TextView) findViewById(R.id.details_tab_title_text_view)).getText();
    }

    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.details_tab_title_text_view)).setText(title);
    }
}
