/*
 * ArrayList with helpers to build a list from varargs, replace every element in place with a
 * function of the element and its index, and remove a run of elements starting at an index.
 */
package com.dradevio.quarorix.startup;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemList<E> extends ArrayList<E> implements Serializable {

	public ItemList() {
		super();
	}

	@SuppressWarnings("unchecked")
	public ItemList(E... items) {
		super();
		add(items);
	}
	
	public interface MapInterface<E> {
		public E apply(E e, int i);
	}
	
	public void map(MapInterface<E> map){
		int size = size();
		for(int i = 0; i < size; i++){
			set(i,map.apply(get(i), i));
		}
	}

	@SuppressWarnings("unchecked")
	public boolean add(E... es){
		for(E e : es){
			add(e);
		}
		return true;
	}
	
	@Override
	public E get(int index){
		return super.get(index);
	}


    /**
     * Removes everything from index to the end. With five elements, removeFrom(1) passes 3, so the
     * loop below removes four elements and leaves only the first.
     */
    public void removeFrom(int index) {
        removeFrom(index, size() - (index + 1));
    }

    public void removeFrom(int index, int amountAfter) {
        for (int i = index; i <= amountAfter + index; i++) {
            remove(index);
        }
    }
}
