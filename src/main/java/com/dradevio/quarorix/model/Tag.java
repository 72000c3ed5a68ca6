/*
 * Wraps a time-ranged tag on measurements: a free-text or encoded default description, a server
 * id, a uuid, a start date and a duration in seconds. It converts to and from Interval, and
 * delegates default-tag encoding, detection and decoding to DefaultTags, so getText yields either
 * a translated resource string or the raw description. Equality rests on id alone.
 */
package com.dradevio.quarorix.model;

import android.content.res.Resources;

import com.quarorix.liblabclient.domain.Interval;

import java.io.Serializable;
import java.util.Date;

public class Tag implements Serializable {
    private String description;// what is the measure about
    private Integer id;
    private String uuid;
    private Date start;
    private Integer duration;

    public Tag(String description, Integer id, String uuid, Date start, Integer duration) {
        this.description = description;
        this.id = id;
        this.uuid = uuid;
        this.start = start;
        this.duration = duration;
    }

    public Tag(Interval interval) {
        this(interval.getTag(), interval.getId(), interval.getUuid(), interval.getStart(), interval.getDuration());
    }

    /**
     * Builds a default tag from a string resource, which DefaultTags must recognise or
     * IllegalArgumentException is thrown. The id stays null, so such a tag equals nothing until
     * setId is called.
     */
    public Tag(Integer descRes, String uuid, Date start, Integer duration) {
        description = DefaultTags.encodeDescription(descRes);
        if (description != null) {
            this.uuid = uuid;
            this.start = start;
            this.duration = duration;
        } else {
            throw new IllegalArgumentException("Resource id is not recognized as a default tag resource");
        }
    }

    public boolean isDefaultTag() {
        return DefaultTags.isDefaultTag(this);
    }

    /**
     * Matches the literal description "None"; a null description gives false.
     */
    public boolean isNone() {
        return description != null && description.equals("None");
    }

    public Integer getDescriptionResource() {
        // Returns null for tags whose description is not a default tag.
        return isDefaultTag() ? DefaultTags.extractDescriptionResource(this) : null;
    }

    public Interval toInterval() {
        return new Interval(id, uuid, start, duration, description);
    }

    public String getText(Resources res) {
        return isDefaultTag() ? DefaultTags.decodeDescription(this, res) : description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        Date end = new Date();
        // Both start and duration must be set, and duration is in seconds, e.g. start 10000 ms
        // with duration 60 gives an end at 70000 ms.
        end.setTime(start.getTime() + duration * 1000); // convert seconds to milliseconds
        return end;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    @Override
    public boolean equals(Object o) {

        if (o != null && o instanceof Tag) {
            Tag other = (Tag) o;

            // Only ids decide equality; a tag with a null id is unequal to everything, itself
            // included.
            return id != null && id.equals(other.id);
        }

        return false;
    }

    @Override
    public String toString() {
        // Reads start.getTime(), so start must be non-null.
        return "Tag{" +
                "description='" + description + '\'' +
                ", id=" + id +
                ", uuid='" + uuid + '\'' +
                ", start=" + start +
                ", startTime=" + start.getTime() +
                ", duration=" + duration +
                '}';
    }
}
