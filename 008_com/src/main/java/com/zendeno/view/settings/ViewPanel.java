/*
 * A ConfigNode that reports its runtime class's fully qualified name.
 */
package com.zendeno.view.settings;

import com.zendeno.model.ConfigNode;

public class ViewPanel extends ConfigNode {

    public String getClassName() {
        return getClass().getName();
    }
}
