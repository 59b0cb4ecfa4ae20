package com.zendeno.agent.util.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A last-in, first-out stack, used to remember the parent nodes while a tree is walked.
 */
public class NodeStack<T> implements Iterable<T> {

    private final ArrayList<T> elements = new ArrayList<>();

    public void push(T element) {
        elements.add(element);
    }

    /**
     * Removes and returns the element pushed last.
     *
     * @throws NoSuchElementException if the stack is empty
     */
    public T pop() {
        if (elements.isEmpty()) {
            throw new NoSuchElementException();
        }
        return elements.remove(elements.size() - 1);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /**
     * Iterates from the element pushed first to the one pushed last.
     */
    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }
}
