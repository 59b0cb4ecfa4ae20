/*
 * Callback interface for PageChangeEvent notifications.
 */
package app.canvas;

public interface PageChangeListener {

    public void propertyChanged(PageChangeEvent evt);
}
