/*
 * Maps locale-independent default tag descriptions to string resource ids. A parallel list fixes
 * their order for index-based lookup. Lookups go by a Tag's description, by position, or in
 * reverse by resource id.
 */
package com.dradevio.quarorix.model;

import android.content.res.Resources;

import com.dradevio.quarorix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DefaultTags {

    /**
     * HashMap iteration order is unspecified, which is why a separate ordered list exists.
     */
    private final static HashMap<String, Integer> DEFAULT_TAGS =
            new HashMap<>();
    private static final ArrayList<String> ORDERED_TAGS;

    static {
        DEFAULT_TAGS.put("Cleaning", R.string.tag_cleaning);
        DEFAULT_TAGS.put("Olfactive decorator", R.string.tag_olfactive_decorator);
        DEFAULT_TAGS.put("Presence", R.string.tag_many_people);
        DEFAULT_TAGS.put("Air renewal", R.string.tag_air_renewal);
        DEFAULT_TAGS.put("Cooking", R.string.tag_cooking);
        DEFAULT_TAGS.put("None", R.string.tag_none);
    }

    // Create an ordered version of the default tags
    static {
        // Must hold the same six keys as DEFAULT_TAGS, because get(Integer) relies on it to turn a
        // position into a resource id.
        ORDERED_TAGS = new ArrayList<>();
        ORDERED_TAGS.add("Cleaning");
        ORDERED_TAGS.add("Olfactive decorator");
        ORDERED_TAGS.add("Presence");
        ORDERED_TAGS.add("Air renewal");
        ORDERED_TAGS.add("Cooking");
        ORDERED_TAGS.add("None");
    }

    public static boolean isDefaultTag(Tag tag) {
        return DEFAULT_TAGS.containsKey(tag.getDescription());
    }

    public static HashMap<String, Integer> getDefaultTags() {
        // Returns the shared map itself, so a caller's changes affect every lookup here.
        return DEFAULT_TAGS;
    }

    /**
     * Extract the description of a default tag
     *
     * @param tag the tag
     * @return a locale independent description name
     */
    public static Integer extractDescriptionResource(Tag tag) {
        return DEFAULT_TAGS.get(tag.getDescription());
    }

    public static String decodeDescription(Tag tag, Resources res) {
        if (!isDefaultTag(tag)) {
            return null;
        }
        return res.getString(DEFAULT_TAGS.get(tag.getDescription()));
    }

    public static String encodeDescription(Integer resid) {
        // Linear reverse lookup over the map; it returns null when no entry has this resource id.
        for (Map.Entry<String, Integer> entry : DEFAULT_TAGS.entrySet()) {
            if (entry.getValue().equals(resid)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static Integer get(Integer index) {
        // An index outside 0 to 5 throws IndexOutOfBoundsException from the list.
        String description = ORDERED_TAGS.get(index);
        return DEFAULT_TAGS.get(description);
    }

    public static Integer get(String key) {
        return DEFAULT_TAGS.get(key);
    }

    public static Integer getCount() {
        return DEFAULT_TAGS.size();
    }
}
