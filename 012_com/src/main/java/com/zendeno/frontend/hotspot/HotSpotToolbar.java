/*
 * Sort menu builder that appends the panel's expand and collapse actions after the base items and
 * closes the section they share.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.frontend.ui.detail.io.ImportContext;
import com.zendeno.frontend.table.SortMenuBuilder;

public class HotSpotToolbar extends SortMenuBuilder {
    private HotSpotBasePanel hotSpotPanel;

    public HotSpotToolbar(HotSpotBasePanel panel) {
        super(panel);
        this.hotSpotPanel = panel;
        // The panel is stored before initialize() runs.
        initialize();
    }

    protected void build(ImportContext context) {
        super.build(context);

        context.addItem(hotSpotPanel.getPrimaryAction(), ImportContext.SECTION);
        context.addItem(hotSpotPanel.getSecondaryAction(), ImportContext.SECTION);
        context.endSection(ImportContext.SECTION);
    }

}
