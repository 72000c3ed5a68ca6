/*
 * Builds an expandable language entry. Its label names the current language, and its child view is
 * a radio group with one button per entry in I18N.supportedLangs. The group is inflated once and
 * cached. Each button keeps its language key as its tag, and checking a button reads that key and
 * passes it to the OnLanguageChangeListener.
 */
package com.dradevio.quarorix.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.I18N;
import com.dradevio.quarorix.view.DangerousStyleableHelper;

import java.util.Map;

public class LanguageSettingsGroup extends SettingsGroup implements RadioGroup.OnCheckedChangeListener {

    private final SettingsAdapter adapter;
    private final OnLanguageChangeListener listener;
    private final String lang;
    private View view;

    public LanguageSettingsGroup(SettingsAdapter adapter, LayoutInflater layoutInflater, Context context, boolean isDangerous, OnLanguageChangeListener listener, String lang) {
        super(layoutInflater, context, isDangerous);
        this.adapter = adapter;
        this.listener = listener;
        this.lang = lang;
    }

    @Override
    public String getLabel() {
        // The current key is looked up to get its display name, which is then put into the
        // R.string.language resource used as a format pattern.
        String language = I18N.supportedLangs.get(lang);
        return String.format(context.getString(R.string.language), language);
    }

    @Override
    public int getIcon() {
        return R.drawable.settings_ic_language;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public View getChildView() {
        if (view == null) {
            RadioGroup radioGroup = (RadioGroup) layoutInflater.inflate(R.layout.settings_group_language, null);
            // Button ids are assigned 0, 1, 2 and so on in the map's iteration order, so with
            // three languages the ids are 0, 1 and 2; onCheckedChanged finds the button by that
            // id.
            int i = 0;
            RadioButton rb;
            for (Map.Entry<String, String> entry : I18N.supportedLangs.entrySet()) {
                rb = (RadioButton) layoutInflater.inflate(R.layout.settings_group_language_item, null);
                // A button starts checked only when its key equals lang exactly; if lang is not a
                // key of the map, no button starts checked.
                if (entry.getKey().equals(lang))
                    rb.setChecked(true);
                rb.setText(entry.getValue());
                rb.setTag(entry.getKey());
                rb.setId(i++);
                rb.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT));
                radioGroup.addView(rb);
            }
            // The listener is attached after the initial check, so building the view does not
            // report a language change on its own.
            radioGroup.setOnCheckedChangeListener(this);

            view = radioGroup;

            DangerousStyleableHelper.updateViewDangerousStyleRecursive(view, isDangerous);
        }
        return view;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A cleared selection gives a negative id, which is skipped, as is a null listener.
        if (listener != null && checkedId >= 0) {
            String lang = (String) group.findViewById(checkedId).getTag();
            listener.onLanguageChange(lang);
        }
    }

    public interface OnLanguageChangeListener {
        /**
         * Called when the user clicked on a new language for the app
         *
         * @param lang the selected lang
         */
        public void onLanguageChange(String lang);
    }
}
