/*
 * Keeps a separate LIFO stack for each thread. The stack is an ArrayList created lazily through
 * the hooks' thread-local factory, and every operation acts on the calling thread's list.
 */
package com.zendeno.api.agent.probe;

import com.zendeno.agent.AsyncContextHelper;
import com.zendeno.agent.LegacyHooks;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack with thread local data.
 */
public class ThreadLocalStack<T> {

    private ThreadLocal<ArrayList<T>> stack = AsyncContextHelper.getHooks().createThreadLocal(
        new LegacyHooks.InitialValueSupplier<ArrayList<T>>() {
            public ArrayList<T> initialValue() {
                return new ArrayList<T>();
            }
        }
    );

    public void push(T object) {
        stack.get().add(object);
    }

    public T pop() {
        List<T> list = stack.get();
        // pop and peek on an empty stack throw IndexOutOfBoundsException, because index size-1 is
        // -1.
        return list.remove(list.size() - 1);
    }

    public T peek() {
        List<T> list = stack.get();
        return list.get(list.size() - 1);
    }

    public int size() {
        return stack.get().size();
    }

    /**
     * Returns the live list, so changes made through it alter this thread's stack.
     */
    public List<T> getList() {
        return stack.get();
    }

    public boolean isEmpty() {
        return size() == 0;
    }
}
