/*
 * Combo box of telemetry groups shown by their names. It is refilled from a list of groups and
 * keeps an equal group selected where it can.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.agent.probe.structures.TelemetryGroup;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Combo box for choosing a telemetry group.
 */
public class TelemetryGroupChooser extends JComboBox<Object>
{
  public TelemetryGroupChooser()
  {
    clearGroups();
    setRenderer(new TelemetryGroupRenderer());
  }

  public void setGroups(List<TelemetryGroup> groups)
  {
    // Read before clearGroups drops the selection.
    TelemetryGroup currentGroup = (TelemetryGroup) getSelectedItem();
    clearGroups();
    // A null list leaves the box empty.
    if (groups == null) return;
    boolean topLevelSeen = false;
    for (TelemetryGroup group : groups)
    {
      // A type-0 group is always added. A group of any other type is added only while no type-0
      // group has been seen. For example, types 1, 0, 1, 0 list the first, second and fourth
      // groups.
      if (group.getType() == 0)
      {
        topLevelSeen = true;
        addItem(group);
        // Only a type-0 group can restore the earlier selection, and it is matched with equals.
        if (group.equals(currentGroup))
        {
          setSelectedItem(group);
        }
      }
      else if (!topLevelSeen)
      {
        addItem(group);
      }
    }
  }

  public void clearGroups()
  {
    removeAllItems();
  }

  public TelemetryGroup getSelectedGroup()
  {
    return (TelemetryGroup) getSelectedItem();
  }

  public boolean hasSelection()
  {
    return getSelectedItem() != null;
  }

  private class TelemetryGroupRenderer extends DefaultListCellRenderer
  {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      if (value instanceof TelemetryGroup)
      {
        TelemetryGroup group = (TelemetryGroup) value;
        value = group.getName();
      }
      return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
  }
}
