/*
 * Base for one settings list entry: a subclass gives an icon, a label, whether it expands, and the
 * single child view shown when it is expanded.
 */
package com.dradevio.quarorix.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class SettingsGroup {

	protected final LayoutInflater layoutInflater;
	protected final Context context;
	protected boolean isDangerous;


	public SettingsGroup(LayoutInflater layoutInflater, Context context, boolean isDangerous) {
		this.layoutInflater = layoutInflater;
		this.context = context;
		this.isDangerous = isDangerous;
	}


	public abstract int getIcon();

	public abstract String getLabel();


	/**
	 * The default lets the list expand or collapse the group on click.
	 */
	public boolean onGroupItemClick() {
		return false;
	}

	public abstract boolean isExpandable();

	public abstract View getChildView();
}
