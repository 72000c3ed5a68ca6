/*
 * Supplies an expandable settings group for the user's account, whose child view holds email and
 * password fields prefilled with the values passed to the constructor. The child view is inflated
 * on the first getChildView call and cached. That same step points the shared static fields at the
 * new fields and applies the danger style to the whole inflated tree.
 */
package com.dradevio.quarorix.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.view.DangerousStyleableHelper;

public class AccountSettingsGroup extends SettingsGroup {

    private final String userName;
    private final String password;
    /**
     * These fields are static, so every instance shares them. A new group clears them, and the
     * first build of its child view sets them, so they only ever point at the current group's views.
     */
    static EditText emailEditText;
    static EditText passwordEditText;
    private View view;

    public AccountSettingsGroup(LayoutInflater layoutInflater, Context context, boolean isDangerous, String userName, String password) {
        super(layoutInflater, context, isDangerous);
        this.userName = userName;
        this.password = password;
        emailEditText = null;
        passwordEditText = null;
    }

    @Override
    public String getLabel() {
        return context.getString(R.string.my_account);
    }

    @Override
    public View getChildView() {
        // Only the first call inflates, so later calls return the same view with whatever the user
        // typed, and the static references are not reassigned.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.settings_group_account, null);
            emailEditText = (EditText) view.findViewById(R.id.settings_account_email_edit_text);
            passwordEditText = (EditText) view.findViewById(R.id.settings_account_password_edit_text);
            emailEditText.setText(userName);
            passwordEditText.setText(password);
            DangerousStyleableHelper.updateViewDangerousStyleRecursive(view, isDangerous);
        }
        return view;
    }

    @Override
    public int getIcon() {
        return R.drawable.settings_ic_account;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }
}
