/*
 * Adapts an ObjectTreePanel to the reference view base class. The reference list is the panel's
 * row data and refreshes go to refreshNodes. The panel's show-object-ids setting gives the default
 * selection, and setActive writes it back.
 */
package com.zendeno.frontend.tree.objects;

import com.zendeno.frontend.heapwalker.references.AbstractReferenceView;

import java.util.List;

public abstract class AbstractObjectTree extends AbstractReferenceView
{
    private ObjectTreePanel panel;
    
    public AbstractObjectTree(ObjectTreePanel panel)
    {
        super(panel.getOwner(), panel);
        this.panel = panel;
    }
    
    protected ObjectTreePanel getPanel()
    {
        return panel;
    }
    
    @Override
    public List getReferenceList()
    {
        return panel.getRowData();
    }
    
    @Override
    protected void refreshUi()
    {
        panel.refreshNodes();
    }

    @Override
    protected boolean isSelectedByDefault()
    {
        // ObjectTableCellRenderer reads this same setting to decide whether to append object
        // descriptions.
        return panel.getSettings().isShowObjectIds();
    }

    @Override
    public void setActive(boolean active)
    {
        panel.getSettings().setShowObjectIds(active);
    }
}
