/*
 * List cell renderer that shows probe groups by their name and leaves other values to the default
 * rendering.
 */
package com.zendeno.frontend.comparison.telemetry2;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import com.zendeno.agent.probe.structures.ProbeGroup;

class ProbeCellRenderer extends DefaultListCellRenderer
{
    final Feature probe;

    ProbeCellRenderer(Feature probe)
    {
        this.probe = probe;
    }

    @Override
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus)
    {
        if (value instanceof ProbeGroup)
            value = ((ProbeGroup) value).getName();
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
