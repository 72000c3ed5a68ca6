/*
 * Provides a Legal settings entry whose child view has three clickable rows: terms of service,
 * license and information. The view is inflated on the first getChildView call and cached. Each
 * row passes its click to an optional Listener, and danger styling is applied to the whole subtree
 * once, when it is created.
 */
package com.dradevio.quarorix.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.view.DangerousStyleableHelper;

public class LegalSettingsGroup extends SettingsGroup {

    /**
     * Cached child view; while it is null, the next getChildView builds and wires a new one.
     */
    private View view;
    private Listener listener;

    public LegalSettingsGroup(LayoutInflater layoutInflater, Context context, boolean isDangerous, Listener listener) {
        super(layoutInflater, context, isDangerous);
        this.listener = listener;
    }

    @Override
    public String getLabel() {
        return context.getString(R.string.legal);
    }

    @Override
    public int getIcon() {
        return R.drawable.settings_ic_legal;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public View getChildView() {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.settings_group_legal, null);
            // Each handler checks the listener when clicked, so passing a null listener makes the
            // rows do nothing.
            view.findViewById(R.id.settings_legal_tos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onTermsOfServiceClick();
                }
            });
            view.findViewById(R.id.settings_legal_license).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onLicenseClick();
                }
            });
            view.findViewById(R.id.settings_legal_information).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onInformationClick();
                }
            });

            // Runs after all three handlers are set and only on the first build, so later
            // getChildView calls return the styled view unchanged.
            DangerousStyleableHelper.updateViewDangerousStyleRecursive(view, isDangerous);
        }
        return view;
    }

    public interface Listener {
        public void onTermsOfServiceClick();

        public void onLicenseClick();

        public void onInformationClick();
    }
}
