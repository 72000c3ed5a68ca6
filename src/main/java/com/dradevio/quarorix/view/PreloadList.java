package com.dradevio.quarorix.view;

import com.dradevio.quarorix.charts.ChartActivity;
import com.dradevio.quarorix.model.DurationType;
import com.dradevio.quarorix.model.Item;

import java.util.ArrayList;

/**
 * Chart history, index 0 being the newest item. size() is the whole history set by init, but
 * items are only created on demand: getList() holds the ones created so far, and it grows by a
 * preload window as the shown rows get near its end.
 */
public class PreloadList {

    private final ArrayList<Item> list = new ArrayList<>();
    private int count = 0;

    /**
     * Sets the history size and creates the first item, so a list showing getList() draws a row
     * and asks for the next ones.
     */
    public void init(long count) {
        this.count = (int) count;
        fill(Math.min(this.count, 1));
    }

    /**
     * Makes sure the preload window past index exists: 200 items, or 6 in weeks mode, as many as
     * the chart loads at once. Returns true when items were created.
     */
    public boolean add(int index, DurationType durationType) {
        int preload = (durationType == DurationType.WEEKS) ?
                ChartActivity.PRELOAD_ITEMS_WEEKS_MODE
                : ChartActivity.PRELOAD_ITEMS;
        int before = list.size();
        fill(Math.min(count, index + 1 + preload));
        return list.size() > before;
    }

    public void add(int index, Item item) {
        list.add(index, item);
        count++;
    }

    public Item get(int index) {
        fill(index + 1);
        return list.get(index);
    }

    public void remove(int index) {
        if (index < list.size()) {
            list.remove(index);
        }
        count--;
    }

    public int size() {
        return count;
    }

    public void clear() {
        list.clear();
        count = 0;
    }

    public ArrayList<Item> getList() {
        return list;
    }

    private void fill(int size) {
        while (list.size() < size) {
            list.add(new Item());
        }
    }
}
