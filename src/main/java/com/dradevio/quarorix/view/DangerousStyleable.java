package com.dradevio.quarorix.view;

/**
 * A view with a "dangerous" style, shown while the air is bad.
 */
public interface DangerousStyleable {

    boolean isDangerous();

    void setDangerous(boolean dangerous);
}
