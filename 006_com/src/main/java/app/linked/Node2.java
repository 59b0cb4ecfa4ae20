/*
 * Doubly linked node holding an Object array of a chosen size; the no-argument constructor leaves
 * the array unset until allocate is called.
 */
package app.linked;

class Node2 {

    protected Node2() {}

    Node2(int size) {
        allocate(size);
    }

    void allocate(int size) {
        data = new Object[size];
    }

    Node2 prev, next;
    Object[] data;

    Node2 getPrev() {
        return prev;
    }

    Node2 getNext() {
        return next;
    }

    void setPrev(Node2 p0) {
        prev = p0;
    }

    void setNext(Node2 p0) {
        next = p0;
    }
}
