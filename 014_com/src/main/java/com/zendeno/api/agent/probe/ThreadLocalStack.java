/*
 * Keeps a separate LIFO stack per thread, each lazily backed by a new ArrayList, so one thread's
 * pushes and pops never affect another's.
 */
package com.zendeno.api.agent.probe;

import java.util.ArrayList;
import java.util.List;

public class ThreadLocalStack<T> {
    private ThreadLocal<ArrayList<T>> stack = new ThreadLocal<ArrayList<T>>() {
        @Override
        protected ArrayList<T> initialValue() {
            return new ArrayList<T>();
        }
    };

    public void push(T value) {
        stack.get().add(value);
    }

    public T pop() {
        List<T> list = stack.get();
        // On an empty stack this and peek throw, as index -1 is out of range.
        return list.remove(list.size() - 1);
    }

    public T peek() {
        List<T> list = stack.get();
        return list.get(list.size() - 1);
    }

    public int size() {
        return stack.get().size();
    }

    public List<T> getList() {
        return stack.get();
    }

    public boolean isEmpty() {
        return size() == 0;
    }
}
