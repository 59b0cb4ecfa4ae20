/*
 * Detail popup for a LockingHistoryGraph, with a "Show in monitor history" button on an extra
 * bottom row. Activated title links, whose description holds an event time, and the inherited Show
 * button both reach onLinkActivated. That method hides the popup, runs the onBeforeShow hook and
 * asks the graph to select that time.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.ColorPalette;

import javax.swing.Action;
import javax.swing.event.HyperlinkEvent;

public class DetailProviderImpl extends DetailProvider
{
    private ColorPalette showInHistoryButton;
    private Action showInHistoryAction;

    public DetailProviderImpl(LockingHistoryGraph owner)
    {
        super(owner);
    }

    @Override protected void initComponents()
    {
        super.initComponents();
        showInHistoryAction = new ShowInHistoryAction(this, "Show in monitor history");
        showInHistoryButton = new ColorPalette(showInHistoryAction);
        showInHistoryButton.setBackground(getBackgroundColor());
    }

    @Override protected void layoutComponents()
    {
        super.layoutComponents();
        getContentPane().add(showInHistoryButton, "newline");
    }

    @Override protected String getLayoutSpec()
    {
        // One extra auto-sized row, taken by the history button added with "newline".
        return "[]";
    }

    @Override protected void onHyperlink(HyperlinkEvent event)
    {
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            // the link description carries the event time
            long time = Long.parseLong(event.getDescription());
            onLinkActivated(time);
        }
    }

    @Override protected void onLinkActivated(long time)
    {
        hidePopup();
        onBeforeShow();
        LockingHistoryGraph graph = (LockingHistoryGraph)getOwner();
        graph.selectEvent(time);
    }

    protected void onBeforeShow()
    {
    }
}
