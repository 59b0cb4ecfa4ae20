package com.zendeno.agent.util.collections;

import java.util.ArrayList;

/**
 * Per-thread call stack of the probes: add, push and append put an element on top, peek and top
 * read it, remove, pop and removeTop take it off again, so nested enter and exit calls pair up.
 * Taking from an empty queue throws IndexOutOfBoundsException; poll returns null instead.
 */
public class FifoQueue<E> {
    private final ArrayList<E> elements = new ArrayList<E>();

    public void add(E element) {
        elements.add(element);
    }

    public void push(E element) {
        elements.add(element);
    }

    public void append(E element) {
        elements.add(element);
    }

    public E peek() {
        return elements.isEmpty() ? null : elements.get(elements.size() - 1);
    }

    public E top() {
        return peek();
    }

    public E remove() {
        return elements.remove(elements.size() - 1);
    }

    public E pop() {
        return remove();
    }

    public E removeTop() {
        return remove();
    }

    public E poll() {
        return elements.isEmpty() ? null : remove();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public boolean contains(Object element) {
        return elements.contains(element);
    }
}
