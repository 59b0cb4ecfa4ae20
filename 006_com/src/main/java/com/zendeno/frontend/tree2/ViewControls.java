/*
 * Live-mode switch plus the expand and filter actions a view provides.
 */
package com.zendeno.frontend.tree2;

import javax.swing.Action;

public interface ViewControls
{
    void setLiveMode(boolean active);
    Action getExpandAction();
    Action getFilterAction();
}
