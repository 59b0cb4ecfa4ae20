/*
 * Describes a thread state for display through a label, an index and a color.
 */
package com.zendeno.core.model;

import java.awt.Color;

public interface ThreadStateType {

    public String getLabel();

    public int getIndex();

    public Color getDisplayColor();
}
