/*
 * Row of tabs built from a list of TabCategory values, one TabView per category with equal weight
 * and the category stored as its tag. A click reports the tab's position and category to the
 * listener and then moves the selection.
 */
package com.dradevio.quarorix.main.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public class TabBar extends LinearLayout implements View.OnClickListener {
    private OnTabSelectedListener onTabSelectedListener;

    public TabBar(Context context) {
        this(context, null);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Removes existing children first, so calling it again replaces the tabs; a selectedIndex
     * outside the list leaves no tab selected.
     */
    public void setTabs(List<TabCategory> tabCategories, int selectedIndex) {
        removeAllViews();
        int index = 0;
        for (TabCategory category : tabCategories) {
            TabView view = new TabView(getContext());
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.f));
            view.setTitle(getContext().getString(category.getTitleResource()));
            if (index == selectedIndex) {
                view.setSelected(true);
            }
            // The tag carries the category so onClick can read it back from the clicked view.
            view.setTag(category);
            addView(view);
            view.setOnClickListener(this);
            index++;
        }
    }

    /**
     * Selects only the child at position and clears the rest; an out-of-range position clears all.
     */
    public void selectTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void onClick(View v) {
        // The listener runs before selectTab, so the old tab is still selected during the
        // callback; the index follows the list order given to setTabs.
        if (v instanceof TabView) {
            int index = indexOfChild(v);
            if (onTabSelectedListener != null) {
                TabCategory tabCategory = (TabCategory) v.getTag();
                onTabSelectedListener.onTabSelected(index, tabCategory);
            }
            selectTab(index);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        this.onTabSelectedListener = onTabSelectedListener;
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int position, TabCategory category);
    }
}
