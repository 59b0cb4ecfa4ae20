/*
 * An int stack whose backing array doubles in size whenever a push finds it full.
 */
package com.zendeno.core.backref.path;

public class IntStack {
    private int[] stack;
    private int top;

    public IntStack() {
        this(16);
    }

    public IntStack(int initialCapacity) {
        stack = new int[initialCapacity];
    }

    /**
     * There is no bounds check, so pop or peek on an empty stack throws
     * ArrayIndexOutOfBoundsException.
     */
    public final int pop() {
        return stack[--top];
    }

    public final void push(int i) {
        if (top == stack.length) {
            // Example: a full stack of 16 grows to 32, and all 16 values are copied.
            int[] tmp = new int[stack.length << 1];
            System.arraycopy(stack, 0, tmp, 0, stack.length);
            stack = tmp;
        }
        stack[top++] = i;
    }

    public final int peek() {
        return stack[top - 1];
    }

    public final void replaceTop(int i) {
        stack[top - 1] = i;
    }

    public final int size() {
        return top;
    }

    public final boolean isEmpty() {
        return top == 0;
    }

    public final int capacity() {
        return stack.length;
    }
}
