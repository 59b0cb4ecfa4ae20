/*
 * Node description: text, sample data, expansion state and tooltip.
 */
package com.zendeno.frontend.tree2;

import com.zendeno.core.model.SampleCounter;

public interface NodeInfo
{
    String getText();
    SampleCounter getData();
    boolean isExpanded();
    String getTooltip();
}
