/*
 * Walks a view tree depth-first, from a given root or from an activity's content view. It calls
 * setDangerous with the same flag on each view that implements DangerousStyleable, groups
 * included.
 */
package com.dradevio.quarorix.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Applies the dangerous style to every DangerousStyleable view of a screen or of a view tree.
 */
public class DangerousStyleableHelper {

    public static void updateActivityDangerousStyle(Activity activity, boolean isDangerous) {
        updateViewDangerousStyleRecursive(activity.findViewById(android.R.id.content), isDangerous);
    }

    public static void updateViewDangerousStyleRecursive(View view, boolean isDangerous) {
        if (view instanceof DangerousStyleable) {
            ((DangerousStyleable) view).setDangerous(isDangerous);
        }
        // A view can be both styleable and a group, as ConstraintLayoutDangerous is, so both
        // checks run and its children are visited too.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateViewDangerousStyleRecursive(group.getChildAt(i), isDangerous);
            }
        }
    }
}
