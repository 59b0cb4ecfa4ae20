package com.zendeno.agent.util.collections;

import com.zendeno.agent.probe.structures.ControlObject;

import java.util.ArrayList;

/**
 * List that holds at most capacity elements; adding to a full list drops the oldest element.
 */
public class CappedList extends ArrayList {

    private final int capacity;

    public CappedList(int capacity) {
        this.capacity = capacity;
    }

    public int getCapacity() {
        return capacity;
    }

    public synchronized boolean add(Object o) {
        super.add(o);
        while (size() > capacity) {
            remove(0);
        }
        return true;
    }

    /**
     * Drops the control objects with the given id.
     */
    public synchronized void removeId(int id) {
        removeIf(o -> o instanceof ControlObject && ((ControlObject) o).getId() == id);
    }
}
