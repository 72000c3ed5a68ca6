package com.dradevio.quarorix.view;

import android.content.Context;
import android.view.View;

/**
 * One dot of the tutorial page indicator. Its look comes from the background drawable, which
 * follows the selected state.
 */
public class DotView extends View {

    public DotView(Context context) {
        super(context);
    }
}
