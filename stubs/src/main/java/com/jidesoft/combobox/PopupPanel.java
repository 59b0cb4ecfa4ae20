// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import javax.swing.JPanel;

/**
 * Content of a combo box popup. It holds the chosen object; setting it fires a property change
 * of {@link #SELECTED_PROPERTY} that the owning combo box listens to.
 */
public class PopupPanel extends JPanel {
    public static final String SELECTED_PROPERTY = "selectedObject";
    private Object selectedObject;
    private Object previousSelectedObject;
    private String title;

    public PopupPanel() {
        this("");
    }

    public PopupPanel(String title) {
        super(new BorderLayout());
        this.title = title;
    }

    private boolean resizable = true;

    public boolean isResizable() {
        return resizable;
    }

    /** Whether the popup showing this panel may be resized. */
    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getSelectedObject() {
        return selectedObject;
    }

    public void setSelectedObject(Object selectedObject) {
        Object old = this.selectedObject;
        this.previousSelectedObject = old;
        this.selectedObject = selectedObject;
        firePropertyChange(SELECTED_PROPERTY, old, selectedObject);
    }

    /** The object that was selected before the last change. */
    public Object getPreviousSelectedObject() {
        return previousSelectedObject;
    }
}
