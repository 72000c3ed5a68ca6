/*
 * Supplies a non-expandable settings group for adding a device: it has no child view, and a click
 * on the group calls the listener given at construction.
 */
package com.dradevio.quarorix.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dradevio.quarorix.R;

public class AddQuarorixSettingsGroup extends SettingsGroup {

    private final OnAddQuarorixClickListener listener;

    public AddQuarorixSettingsGroup(LayoutInflater layoutInflater, Context context, boolean isDangerous, OnAddQuarorixClickListener listener) {
        super(layoutInflater, context, isDangerous);
        this.listener = listener;
    }

    @Override
    public String getLabel() {
        return context.getString(R.string.add_a_quarorix);
    }

    @Override
    public boolean onGroupItemClick() {
        // A null listener is allowed; the click then does nothing, and false is returned either
        // way.
        if (listener != null) {
            listener.onAddQuarorixClick();
        }
        return false;
    }

    /**
     * Null pairs with isExpandable returning false, as there is nothing to expand.
     */
    @Override
    public View getChildView() {
        return null;
    }

    @Override
    public int getIcon() {
        return R.drawable.settings_ic_add_quarorix;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    public interface OnAddQuarorixClickListener {
        void onAddQuarorixClick();
    }
}
