/*
 * Names the warm-up phases, each paired with a lowercase title used to convert to and from text.
 */
package com.dradevio.quarorix.model;

public enum WarmUpPeriodType {
    INIT("init"),
    REBOOT("reboot"),
    NORMAL("normal");

    private final String title;

    WarmUpPeriodType(String title){
        this.title = title;
    }

    /**
     * Returns null for an unknown title, and a null title throws NullPointerException from the
     * string switch.
     */
    public static WarmUpPeriodType getByTitle(String title) {

        WarmUpPeriodType type = null;

        switch(title) {
            case "init":
                type = INIT;
                break;
            case "reboot":
                type = REBOOT;
                break;
            case "normal":
                type = NORMAL;
                break;
        }

        return type;
    }

    public String getTitle() {
        return title;
    }
}
