/*
 * Builds the combo box of telemetry groups for one probe and, while filling it, registers a
 * telemetry view per group or loose entry with the owning ProbeTelemetriesView. Entries come from
 * the probe definition in order. The Overview pseudo-group comes first, then level-0 headers that
 * gather the following deeper entries into one section, and entries before any header that each
 * get a single-item view. Every selection, the initial one included, is forwarded to the owner's
 * selectGroup, which shows the matching nested view.
 */
package com.zendeno.frontend.telemetry2;

import com.welneria.framework.gui.ComboBoxBase;
import com.welneria.framework.gui.renderer.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.structures.TelemetryGroup;
import com.zendeno.frontend.j.icons.Probe;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;

public class TelemetryGroupDropDown extends JPanel
{
    public static final String TELEMETRY_DROP_DOWN_NAME = "telemetryDropDown";

    private ComboBoxBase<TelemetryGroup> dropDownList;
    private ProbeTelemetriesView owner;

    public TelemetryGroupDropDown(ProbeTelemetriesView owner)
    {
        setOpaque(false);
        this.owner = owner;

        dropDownList = new ComboBoxBase<TelemetryGroup>();
        dropDownList.setName(TELEMETRY_DROP_DOWN_NAME);
        dropDownList.setRenderer(new GroupLabelRenderer());
        populateItems();
        // Overview is always added first, so this holds. The listener is attached only after
        // filling, so the initial selection is reported here by hand.
        if (dropDownList.getItemCount() > 0) {
            notifySelection();
        }

        dropDownList.addActionListener(e -> notifySelection());

        setLayout(new BorderLayout());
        add(dropDownList, BorderLayout.CENTER);
        dropDownList.setMaximumRowCount(20);
    }

    private void populateItems()
    {
        dropDownList.addItem(ProbeTelemetriesView.OVERVIEW_PROBE);
        List<TelemetryGroup> telemetriesSection = null;
        // startIndex counts the non-header entries seen so far. For [A(level 0), a1, a2, B(level
        // 0), b1], A's section is registered with offset 2-2=0 and B's with 3-1=2.
        int startIndex = 0;
        boolean hideByDefault = false;
        for (TelemetryGroup telemetry : loadTelemetries()) {
            // A new header closes the previous section before starting its own; the first header
            // passes null, which addGroup ignores.
            if (telemetry.getLevel() == 0) {
                // top-level group
                addGroup(telemetriesSection, startIndex, hideByDefault);
                telemetriesSection = new ArrayList<TelemetryGroup>();
                hideByDefault = telemetry.isHideByDefault();
                dropDownList.addItem(telemetry);
            }
            else if (telemetriesSection != null) {
                // entry in a subgroup
                telemetriesSection.add(telemetry);
                startIndex++;
            }
            else {
                // Entries before any header show up in the list themselves and keep the running
                // hideByDefault, which is still false here.
                dropDownList.addItem(telemetry);
                owner.addTelemetry(telemetry, Collections.singletonList(telemetry), startIndex, hideByDefault);
                startIndex++;
                hideByDefault = false;
            }
        }

        addGroup(telemetriesSection, startIndex, hideByDefault);
    }

    private void addGroup(List<TelemetryGroup> telemetriesSection, int startIndex, boolean hideByDefault)
    {
        if (telemetriesSection != null) {
            // Section entries are never added to the combo, so the last item is the header that
            // opened the section. Subtracting the section size turns the running count into the
            // offset of the section's first entry.
            owner.addTelemetry(dropDownList.getItemAt(dropDownList.getItemCount() - 1), telemetriesSection, startIndex - telemetriesSection.size(), hideByDefault);
        }
    }

    private void notifySelection()
    {
        owner.selectGroup(getSelectedTelemetry());
    }

    public TelemetryGroup getSelectedTelemetry()
    {
        return (TelemetryGroup)dropDownList.getSelectedItem();
    }

    private List<TelemetryGroup> loadTelemetries()
    {
        Probe probeContext = owner.getProbeContext().getProbeContext();
        return probeContext.getDefinition().getTelemetries();
    }

    public boolean selectIndex(int index)
    {
        // Indices are combo positions with 0 being Overview; an out-of-range value leaves the
        // selection unchanged and returns false.
        if (index >= 0 && index < dropDownList.getItemCount()) {
            dropDownList.setSelectedIndex(index);
            return true;
        }
        else {
            return false;
        }
    }

    public void setSelectedTelemetry(TelemetryGroup selectedGroup)
    {
        dropDownList.setSelectedItem(selectedGroup);
    }

    public void selectDefault()
    {
        // Index 0 is always Overview, so this picks the first probe-defined entry when there is
        // one.
        if (dropDownList.getItemCount() > 1) {
            dropDownList.setSelectedIndex(1);
            notifySelection();
        }
    }

    /**
     * Draws every entry, headers and Overview alike, by its name only.
     */
    private static class GroupLabelRenderer extends StyledListCellRenderer
    {
        @Override
        protected void configureLabel(StyledLabelBuilder builder, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            TelemetryGroup telemetry = (TelemetryGroup)value;
            builder.add(telemetry.getName());
        }
    }
}
