/*
 * Supplies a Help settings entry whose child view has two clickable rows, contact us and Q&A, and
 * passes each click to an optional Listener. The child view is inflated on the first getChildView
 * call and cached, so the click handlers and the danger styling are set up only once.
 */
package com.dradevio.quarorix.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.view.DangerousStyleableHelper;

public class HelpSettingsGroup extends SettingsGroup {

    /**
     * Cached child view; it stays null until getChildView first runs, and after that the same
     * instance is returned.
     */
    private View view;
    private Listener listener;

    public HelpSettingsGroup(LayoutInflater layoutInflater, Context context, boolean isDangerous, Listener listener) {
        super(layoutInflater, context, isDangerous);
        this.listener = listener;
    }

    @Override
    public String getLabel() {
        return context.getString(R.string.help);
    }

    @Override
    public int getIcon() {
        return R.drawable.settings_ic_help;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public View getChildView() {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.settings_group_help, null);

            // Both handlers check the listener on each click, so a null listener is allowed and
            // the clicks are then ignored.
            view.findViewById(R.id.settings_help_contact_us).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onContactUsClick();
                }
            });
            view.findViewById(R.id.settings_help_qa).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onQAClick();
                }
            });

            // Styling runs only inside the null check, once for the cached subtree, after the
            // handlers are attached.
            DangerousStyleableHelper.updateViewDangerousStyleRecursive(view, isDangerous);
        }
        return view;
    }

    public interface Listener {
        public void onContactUsClick();

        public void onQAClick();
    }
}
