/*
 * Declares start, stop and release operations that implementors must provide.
 */
package app.linked;

public interface Lifecycle {
    public void start();
    public void stop();
    public void release();
}
