/*
 * Fills the telemetry group drop-down from the selected probe group's telemetry list, creating the
 * owner's telemetry views as it goes. Every later selection change is forwarded to the owner's
 * switchTo. A depth-0 entry starts a group whose deeper entries become its series, while deeper
 * entries that come before any depth-0 entry each become a one-series view. With more than one
 * item, the overview entry is put at index 0.
 */
package com.zendeno.frontend.view.telemetry;

import com.welneria.framework.gui.TypedComboBox;
import com.welneria.framework.gui.renderers.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.structures.ProbeTelemetry;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;

public class TelemetryGroupPanel extends JPanel
{
    public static final String dropDownName = "telemetryDropDown";

    private TypedComboBox<ProbeTelemetry> dropDown;
    private ProbeTelemetriesView view;

    public TelemetryGroupPanel(ProbeTelemetriesView view)
    {
        setOpaque(false);
        this.view = view;

        dropDown = new TypedComboBox<ProbeTelemetry>();
        dropDown.setName(dropDownName);
        dropDown.setRenderer(new TelemetryGroupRenderer());
        populateGroups();
        // The first selection is published before the listener is attached, so the owner switches
        // to it once. An empty drop-down publishes nothing.
        if (dropDown.getItemCount() > 0)
            publishSelection();

        dropDown.addActionListener(evt -> publishSelection());

        setLayout(new BorderLayout());
        add(dropDown, BorderLayout.CENTER);

        dropDown.setMaximumRowCount(20);
    }

    private void populateGroups()
    {
        // Counts series across all groups. Header entries are not counted; only variants and
        // headerless entries advance it.
        int index = 0;
        List<ProbeTelemetry> variants = null;
        boolean stacked = false;
        for (ProbeTelemetry telemetry : listTelemetries()) {
            if (telemetry.getDepth() == 0) {
                // Closes the previous group before opening the next. For the first header,
                // variants is null and nothing is added.
                flushGroup(variants, index, stacked);
                variants = new ArrayList<>();
                stacked = telemetry.isGrouped();
                dropDown.addItem(telemetry);
            }
            else if (variants != null) {
                variants.add(telemetry);
                index++;
            }
            else {
                dropDown.addItem(telemetry);
                view.addTelemetry(telemetry, Collections.singletonList(telemetry), index, stacked);
                index++;
                stacked = false;
            }
        }

        // For example, H1, a, b, H2, c gives H1 with series [a, b] at index 0 and H2 with [c] at
        // index 2.
        flushGroup(variants, index, stacked);

        if (dropDown.getItemCount() > 1) {
            // This selection happens before the action listener exists, so it is published by the
            // constructor's explicit call.
            dropDown.insertItemAt(ProbeTelemetriesView.overviewKey, 0);
            dropDown.setSelectedIndex(0);
        }
    }

    private void flushGroup(List<ProbeTelemetry> variants, int index, boolean stacked)
    {
        if (variants != null)
            view.addTelemetry(dropDown.getItemAt(dropDown.getItemCount() - 1),
                variants, index - variants.size(), stacked);
    }

    private void publishSelection()
    {
        // Selecting the overview entry passes overviewKey, which maps to the overview view's key.
        view.switchTo(getSelectedGroup());
    }

    public ProbeTelemetry getSelectedGroup()
    {
        return (ProbeTelemetry)dropDown.getSelectedItem();
    }

    private List<ProbeTelemetry> listTelemetries()
    {
        return view.getFrontend().getSelection().getGroup().getTelemetries();
    }

    public boolean selectIndex(int index)
    {
        // The bounds include the overview entry when it is present.
        if (index >= 0 && index < dropDown.getItemCount()) {
            dropDown.setSelectedIndex(index);
            return true;
        }
        else
            return false;
    }

    public void selectGroup(ProbeTelemetry group)
    {
        dropDown.setSelectedItem(group);
    }

    public void selectDefault()
    {
        // index 0 holds the overview entry when there is more than one item
        if (dropDown.getItemCount() > 1) {
            // Selects the first real group after the overview and publishes it explicitly. With
            // one item or none, nothing changes.
            dropDown.setSelectedIndex(1);
            publishSelection();
        }
    }

    private static class TelemetryGroupRenderer extends StyledListRenderer
    {
        @Override
        protected void customizeLabel(StyledLabelBuilder builder, JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
        {
            // Each entry is drawn by its name alone.
            builder.add(((ProbeTelemetry)value).getName());
        }
    }
}
