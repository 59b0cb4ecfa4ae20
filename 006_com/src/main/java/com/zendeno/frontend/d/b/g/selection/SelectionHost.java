package com.zendeno.frontend.d.b.g.selection;

import javax.swing.JButton;

/**
 * Hosting window of a PackageSelectionPanel. The panel enables the host's button and asks the host
 * to accept on double click.
 */
public interface SelectionHost {
    /**
     * Returns the primary button of the hosting UI, whose enablement the panel controls
     * @return the primary button
     */
    public JButton getPrimaryButton();
    /**
     * Called in response to a double click on a class in the tree.
     */
    public void accept();
}
