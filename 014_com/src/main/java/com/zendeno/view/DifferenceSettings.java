/*
 * Declares paired accessors for a difference ordering mode and a difference display type; the
 * interface has no persistence of its own.
 */
package com.zendeno.view;

import com.zendeno.view.config.difference.DifferenceDisplayType;
import com.zendeno.view.config.option.OrderingMode;

public interface DifferenceSettings {

    public OrderingMode getDifferenceMode();
    public void setDifferenceMode(OrderingMode mode);

    DifferenceDisplayType getDifferenceDisplayType();
    void setDifferenceDisplayType(DifferenceDisplayType policy);

}
