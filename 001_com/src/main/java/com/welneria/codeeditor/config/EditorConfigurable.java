package com.welneria.codeeditor.config;

import javax.swing.JComponent;

/** An abstract editor settings configuration grouping and method set */
public interface EditorConfigurable<C extends EditorModel> {

    /** Returns a descriptive title for this object */
    String getTitle();

    /** Returns a key indicating the settings grouping that this object falls into. */
    String getKey();

    /** Returns the user interface component that displays the properties of this editor configurable */
    JComponent getComponent();

    /** Apply the configured properties to the specified model */
    void applyTo(C model);
}
