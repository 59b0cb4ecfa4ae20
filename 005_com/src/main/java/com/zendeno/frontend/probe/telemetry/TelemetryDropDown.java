/*
 * Builds a combo box of a probe's telemetries, registers a view for each entry with the owning
 * TelemetryGroupView, and shows the chosen entry through owner.showView. The entries come from the
 * host's probe definition. buildItems folds each level-0 entry and the entries after it into one
 * grouped TelemetryInfo that records where the group starts. When there is more than one entry, a
 * default descriptor is inserted first and selected. Callers can also change the selection by
 * index, by item, or by stepping to index 1.
 */
package com.zendeno.frontend.probe.telemetry;

import com.welneria.framework.gui.GenericComboBox;
import com.welneria.framework.gui.hyperlink.ListLabelRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.structures.ProbeInfo2;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;

public class TelemetryDropDown extends JPanel
{
    public static final String DROP_DOWN_NAME = "telemetryDropDown";

    /**
     * Holds ProbeInfo2 items, including TelemetryGroupView.DEFAULT_VIEW_DESCRIPTOR at index 0 when
     * there are several entries.
     */
    private GenericComboBox<ProbeInfo2> dropDown;
    private TelemetryGroupView owner;

    public TelemetryDropDown(TelemetryGroupView owner)
    {
        setOpaque(false);

        this.owner = owner;
        dropDown = new GenericComboBox<>();
        dropDown.setName(DROP_DOWN_NAME);
        dropDown.setRenderer(new TelemetryRenderer());
        populate();

        if (dropDown.getItemCount() > 0)
        {
            // Shows the initial selection once, before the listener exists, so the addItem and
            // setSelectedIndex calls in populate never reach it.
            notifySelection();
        }

        // Added only after populate, so later selection changes are the only ones forwarded to the
        // owner.
        dropDown.addActionListener(event -> notifySelection());

        setLayout(new BorderLayout());
        add(dropDown, BorderLayout.CENTER);

        dropDown.setMaximumRowCount(20);
    }

    private void populate()
    {
        var items = loadTelemetries();
        var dropDownItems = buildItems(items);
        for (var item : dropDownItems)
        {
            dropDown.addItem(item.getTelemetry());
            // Every built item gets its view in the owner, including groups, which appear in the
            // box only as their head entry.
            owner.addView(item);
        }
        // With a single entry no default is inserted, and that entry stays selected on its own.
        if (dropDown.getItemCount() > 1)
        {
            dropDown.insertItemAt(TelemetryGroupView.DEFAULT_VIEW_DESCRIPTOR, 0);
            dropDown.setSelectedIndex(0);
        }
    }

    /**
     * Example: [A(level 0), b, c, D(level 0), e] produces group A with [b, c] starting at 0, then
     * group D with [e] starting at 2. Level-0 entries do not advance tickOffset.
     */
    public static List<TelemetryInfo> buildItems(List<ProbeInfo2> items)
    {
        List<TelemetryInfo> buildingItems = new ArrayList<>();

        List<ProbeInfo2> currentGroup = null;
        int tickOffset = 0;
        boolean groupCollapsed = false;
        ProbeInfo2 group = null;

        for (var item : items)
        {
            if (item.getLevel() == 0)
            {
                // Flushes the previous group; on the first level-0 entry both group and
                // currentGroup are still null, so nothing is added.
                addGroup(buildingItems, group, currentGroup, tickOffset, groupCollapsed);
                currentGroup = new ArrayList<>();
                group = item;
                groupCollapsed = group.isCollapsed();
                continue;
            }
            if (currentGroup != null)
            {
                currentGroup.add(item);
                tickOffset++;
            }
            else
            {
                group = item;
                buildingItems.add(new TelemetryInfo(item, tickOffset++, false, item.getFlags()));
            }
        }
        // Flushes the last open group, since no further level-0 entry triggers it.
        addGroup(buildingItems, group, currentGroup, tickOffset, groupCollapsed);
        return buildingItems;
    }

    // offset points past the group's last entry, so the group starts group.size() entries earlier
    private static void addGroup(List<TelemetryInfo> buildingItems,
                                 ProbeInfo2 item,
                                 List<ProbeInfo2> group,
                                 int offset, boolean collapsed)
    {
        if (group != null)
        {
            buildingItems.add(new TelemetryInfo(item, group, offset - group.size(), collapsed, item.getFlags()));
        }
    }

    public void notifySelection()
    {
        owner.showView(getSelectedTelemetry());
    }

    public ProbeInfo2 getSelectedTelemetry()
    {
        // The cast also covers the default descriptor, because the box is typed to ProbeInfo2.
        return (ProbeInfo2) dropDown.getSelectedItem();
    }

    private List<ProbeInfo2> loadTelemetries()
    {
        return owner.getHost().getProbeModel().getProbeDef().getTelemetries();
    }

    public boolean selectIndex(int index)
    {
        // Out-of-range indices, including any index on an empty box, leave the selection unchanged
        // and return false.
        if (index >= 0 && index < dropDown.getItemCount())
        {
            dropDown.setSelectedIndex(index);
            return true;
        }
        return false;
    }

    public void selectTelemetry(ProbeInfo2 telemetry)
    {
        dropDown.setSelectedItem(telemetry);
    }

    public void selectNext()
    {
        // Index 1 is the first real telemetry when the default sits at 0. A single-entry box is
        // left as it is.
        if (dropDown.getItemCount() > 1)
        {
            dropDown.setSelectedIndex(1);
            notifySelection();
        }
    }

    private static class TelemetryRenderer extends ListLabelRenderer
    {
        @Override
        protected void customize(StyledLabelBuilder styledLabelBuilder,
                                 JList list,
                                 Object o, int i,
                                 boolean selected,
                                 boolean cellHasFocus)
        {
            var telemetry = (ProbeInfo2) o;
            // Renders only the telemetry's name.
            styledLabelBuilder.add(telemetry.getName());
        }
    }
}
