/*
 * Mutable per-row state pairing a datapoint with its tags and the flags tracking its load, render
 * and tag sync progress.
 */
package com.dradevio.quarorix.model;

import java.util.ArrayList;
import java.util.List;

public class Item {
    public Datapoint datapoint;
    public boolean loading = false;
    public boolean loaded = false;
    public boolean rendered = false;
    public boolean failed = false;
    public boolean maybe = false;
    public boolean tagsSynchronized = true;
    public List<Tag> tagList = new ArrayList<>();
}
