package com.welneria.framework.listener;

public interface Labeled {
    /**
     * Returns the label associated with this object.
     */
    String getLabel();
}
