/*
 * Combo box panel that builds the selected probe's telemetry groups and reports the chosen one to
 * ProbeTelemetriesView. populateItems walks the telemetries once: an entry with group 0 starts a
 * new group, later nonzero entries join it, and nonzero entries before any such header stand
 * alone; each resulting group gets one telemetry view. The first item is reported right after
 * filling, before the action listener is attached, so adding items triggers no selection
 * callbacks.
 */
package com.zendeno.frontend.probes.telemetry;

import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.structures.TelemetryInfo;
import com.sylanex.ui.widgets.renderers.ListRenderer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;

public class TelemetryGroupSelector extends JPanel
{
    private ProbeTelemetriesView owner;
    private JComboBox groupComboBox;

    public TelemetryGroupSelector(ProbeTelemetriesView owner)
    {
        this.owner = owner;
        groupComboBox = new JComboBox();
        groupComboBox.setRenderer(new TelemetryGroupRenderer());
        populateItems();

        if (groupComboBox.getItemCount() > 0)
            notifySelection();

        groupComboBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                notifySelection();
            }
        });
        setLayout(new BorderLayout());
        add(groupComboBox, BorderLayout.CENTER);
        groupComboBox.setMaximumRowCount(20);
    }

    private void populateItems()
    {
        // Collects the members of the group being built; null until the first group-0 entry.
        List<TelemetryInfo> step = null;
        // Counts every non-header entry and gives each view its first position in the sample
        // array.
        int index = 0;

        for (TelemetryInfo telemetry : getTelemetries())
        {
            // For entries H(0), a, b, H2(0), c, header H gets a and b with first index 0, and H2
            // gets c with first index 2; a header with no members gets a view with an empty list.
            if (telemetry.getGroup() == 0)
            {
                flushGroup(step, index);
                step = new ArrayList<TelemetryInfo>();
                groupComboBox.addItem(telemetry);
            }
            else if (step != null)
            {
                step.add(telemetry);
                index++;
            }
            else
            {
                // Nonzero entries before the first header become their own single-entry groups, so
                // x, y, H gives views for x at 0 and y at 1.
                groupComboBox.addItem(telemetry);
                owner.addTelemetryView(telemetry, Collections.singletonList(telemetry), index);
                index++;
            }
        }

        // Closes the last open group, which no later header would flush.
        flushGroup(step, index);
    }

    private void flushGroup(List<TelemetryInfo> step, int index)
    {
        if (step != null)
        {
            // The item added last to the combo box is the header of the group being closed,
            // because flushing happens before the next header is added.
            TelemetryInfo group = (TelemetryInfo)groupComboBox.getItemAt(groupComboBox.getItemCount() - 1);
            owner.addTelemetryView(group, step, index - step.size());
        }
    }

    private void notifySelection()
    {
        owner.selectTelemetry(getSelectedTelemetry());
    }

    public TelemetryInfo getSelectedTelemetry()
    {
        return (TelemetryInfo)groupComboBox.getSelectedItem();
    }

    private List<TelemetryInfo> getTelemetries()
    {
        return owner.getHost().getSelectedProbe().getControl().getTelemetries();
    }

    public boolean selectIndex(int index)
    {
        // Only indexes from 0 to itemCount minus one are accepted.
        if (index < 0 || index >= groupComboBox.getItemCount())
            return false;

        // The selection goes through the combo box, whose action listener reports it to the owner.
        groupComboBox.setSelectedIndex(index);

        return true;
    }

    private static class TelemetryGroupRenderer extends ListRenderer
    {
        @Override
        protected void renderItem(StyledLabelBuilder builder, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // Entries are shown by name only.
            builder.add(((TelemetryInfo)value).getName());
        }
    }
}
