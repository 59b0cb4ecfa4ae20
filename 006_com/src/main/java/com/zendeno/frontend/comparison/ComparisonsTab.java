/*
 * A message panel bound to the comparison frame, adding nothing of its own.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.frontend.window.MessagePanel;

public class ComparisonsTab extends MessagePanel {
    public ComparisonsTab(SnapshotComparisonFrame context) {
        super(context);
    }
}
