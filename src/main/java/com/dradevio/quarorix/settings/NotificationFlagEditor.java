/*
 * Pairs a toggle button id with a notification flag name, reads that flag's value from a map of
 * flags, and holds the matching toggle button once it is set.
 */
package com.dradevio.quarorix.settings;

import java.util.HashMap;

/**
 * Helper class that allow a pair of toggle button and a notification flag to be bound together.
 */
class NotificationFlagEditor {

    private final int toggleButtonId;
    private final String flag;
    /**
     * Null until setToggleButton is called; it is not filled in from toggleButtonId here.
     */
    private PreCheckToggleButton toggleButton;

    public NotificationFlagEditor(int toggleButtonId, String flag) {
        this.toggleButtonId = toggleButtonId;
        this.flag = flag;
    }

    public boolean getFlagValue(HashMap<String, Boolean> notificationFlags) {
        // A missing key or a null value counts as false; for example, an empty map gives false for
        // any flag.
        Boolean flagValue = notificationFlags.get(flag);
        return flagValue == null ? false : flagValue;
    }

    public int getToggleButtonId() {
        return toggleButtonId;
    }

    public String getFlag() {
        return flag;
    }

    public PreCheckToggleButton getToggleButton() {
        return toggleButton;
    }

    public void setToggleButton(PreCheckToggleButton toggleButton) {
        this.toggleButton = toggleButton;
    }
}
