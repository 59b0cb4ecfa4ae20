/*
 * Gives each thread its own Scratch object, created on that thread's first get.
 */
package app.layout3;

class ScratchLocal
        extends ThreadLocal {
    public Object initialValue() {
        return new Scratch();
    }
}
