/*
 * Tree cell renderer, created by TreeBrowserPanel.createCellRenderer, that swaps in IconLoader's
 * folder icons.
 */
package com.welneria.framework.gui.tree2;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.quicksearch.HighlightTreeCellRenderer;

/**
 * renders using <code>IconLoader</code> icons.
 * 
 * @see IconLoader#folderOpenIcon16
 * @see IconLoader#folderClosedIcon16
 */
public class IconCellRenderer extends HighlightTreeCellRenderer {

    final TreeBrowserPanel owner;
    
    public IconCellRenderer(TreeBrowserPanel owner) {
        this.owner = owner;
        // The open icon applies to expanded branches and the closed icon to collapsed ones.
        setOpenIcon(IconLoader.folderOpenIcon16);
        setClosedIcon(IconLoader.folderClosedIcon16);
    }
}
