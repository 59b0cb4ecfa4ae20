/*
 * Per-thread last-in-first-out stack: the ThreadLocal lazily gives each thread its own ArrayList,
 * and push, pop and peek use the end of that list.
 */
package com.zendeno.api.agent.probe;

import java.util.ArrayList;
import java.util.List;

public class ThreadLocalStack {
    private ThreadLocal stack = new ThreadLocal() {
        protected Object initialValue() {
            return new ArrayList();
        }
    };

    public void push(Object object) {
        ((List) stack.get()).add(object);
    }
    /**
     * On an empty stack, pop and peek throw an IndexOutOfBoundsException, so check isEmpty first.
     */
    public Object pop() {
        List list = (List)stack.get();
        return list.remove(list.size()-1);
    }
    public Object peek() {
        List list = (List)stack.get();
        return list.get(list.size()-1);
    }
    public int size() {
        return ((List)stack.get()).size();
    }
    /**
     * Returns the calling thread's live list, so changing it changes the stack.
     */
    public List getList() {
        return (List)stack.get();
    }
    public boolean isEmpty() {
        return size()==0;
    }
}
