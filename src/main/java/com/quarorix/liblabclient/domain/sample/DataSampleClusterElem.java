/*
 * Holds one element of a data-sample cluster: its start and end bounds, empty and full counters,
 * min, max and average samples, a map of tags and an ordered set of linked element starts.
 * Subclasses set the statistics in one call through FullEmptyAverageMinMax. They fill the tags
 * through ComputeInterval or TagElement, which both keep only the intervals overlapping [start,
 * end] and replace the whole tag map. The bounds are compared with interval times taken as
 * getTime() / 1000, so they must use that same unit.
 */
package com.quarorix.liblabclient.domain.sample;

import com.quarorix.liblabclient.domain.Interval;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

@Deprecated
public abstract class DataSampleClusterElem {

    /**
     * Start and end both default to 0, so until they are set an interval overlaps only when from
     * <= 0 <= to.
     */
    private Long start = 0L;

    private Long end = 0L;

    private Long empty = 0L;

    private Long full = 0L;

    private DataSample min;
    private DataSample max;
    private DataSample average;

    /**
     * Keyed by DataSampleCluster.SampleStart of each interval's start; two intervals giving the
     * same key leave only the later one.
     */
    private TreeMap<Long, DataSampleTag> tags = new TreeMap<>();
    /**
     * Starts of linked elements, kept sorted; linking the same start twice stores it once.
     */
    private TreeSet<Long> elements = new TreeSet<>();


    public DataSampleClusterElem() {
    }

    public Long getStart() {
        return start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public Long getEmpty() {
        return empty;
    }

    public void setEmpty(Long empty) {
        this.empty = empty;
    }

    public Long getFull() {
        return full;
    }

    public void setFull(Long full) {
        this.full = full;
    }

    public DataSample getMin() {
        return min;
    }

    public void setMin(DataSample min) {
        this.min = min;
    }

    public DataSample getMax() {
        return max;
    }

    public void setMax(DataSample max) {
        this.max = max;
    }

    public DataSample getAverage() {
        return average;
    }

    public void setAverage(DataSample average) {
        this.average = average;
    }

    public TreeMap<Long, DataSampleTag> getTags() {
        return tags;
    }

    public void setTags(TreeMap<Long, DataSampleTag> tags) {
        this.tags = tags;
    }

    public TreeSet<Long> getElements() {
        return elements;
    }

    public void setElements(TreeSet<Long> elements) {
        this.elements = elements;
    }

    /**
     * Sets all five statistics together.
     */
    protected void FullEmptyAverageMinMax(Long full, Long empty, DataSample average, DataSample min, DataSample max) {
        this.setFull(full);
        this.setEmpty(empty);
        this.setAverage(average);
        this.setMin(min);
        this.setMax(max);
    }

    public void Link(Long start) {
        this.elements.add(start);
    }

    /**
     * Records the other element's start as it is at call time; a later change to that start is not
     * reflected here.
     */
    public void Link(DataSampleClusterElem element) {
        this.elements.add(element.getStart());
    }

    /**
     * The overlap test is inclusive at both ends: with start 100 and end 200, an interval from 200
     * with duration 30 (to 230) is kept, and one from 201 is skipped.
     */
    protected void ComputeInterval(List<Interval> intervals) {

        TreeMap<Long, DataSampleTag> tags = new TreeMap<>();

        for (Interval item : intervals) {

            Long from = item.getStart().getTime() / 1000;
            // Duration is added straight to a value divided by 1000, so it must already be in that
            // unit.
            Long to = from + item.getDuration();

            if (this.getEnd() < from || this.getStart() > to) {
                continue;
            }

            DataSampleTag tag = new DataSampleTag();
            tag.setTag(item.getTag());
            tag.setDuration(item.getDuration());

            tags.put(DataSampleCluster.SampleStart(item.getStart().getTime() / 1000), tag);
        }

        // Replaces the previous tags even when nothing overlapped, which leaves an empty map.
        this.setTags(tags);
    }

    /**
     * Returns every overlapping interval, but tags only part of them; with start 100 and end 200,
     * an interval 120 to 150 is returned untagged, and one from 90 to 150 is returned and tagged.
     */
    protected List<Interval> TagElement(List<Interval> intervals) {

        TreeMap<Long, DataSampleTag> tags = new TreeMap<>();
        List<Interval> matches = new ArrayList<>();

        for (Interval item : intervals) {

            Long from = item.getStart().getTime() / 1000;
            Long to = from + item.getDuration();

            if (this.getEnd() < from || this.getStart() > to) {
                continue;
            }

            matches.add(item);

            // only intervals not strictly inside this element get tagged
            if (this.getStart() >= from || to >= this.getEnd()) {

                DataSampleTag tag = new DataSampleTag();
                tag.setTag(item.getTag());
                tag.setDuration(item.getDuration());

                tags.put(DataSampleCluster.SampleStart(item.getStart().getTime() / 1000), tag);
            }
        }

        this.setTags(tags);

        return matches;
    }

}
