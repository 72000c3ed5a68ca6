/*
 * Lists the three detail tab categories, each holding the string resource ID of its title, which
 * TabBar resolves with getString.
 */
package com.dradevio.quarorix.main.details;

import com.dradevio.quarorix.R;

public enum TabCategory {
    LIVE(R.string.details_category_live),
    STATUS(R.string.details_category_status),
    TIPS(R.string.details_category_tips);

    private final int titleResource;

    TabCategory(int titleResource) {
        this.titleResource = titleResource;
    }

    public int getTitleResource() {
        return titleResource;
    }
}
