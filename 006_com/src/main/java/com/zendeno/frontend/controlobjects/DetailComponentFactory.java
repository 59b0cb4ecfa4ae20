/*
 * Builds and disposes of the child panel shown under an expanded row of the control-objects table.
 * Each panel holds a ProbeTable for that row's counter inside a scroll pane. The panel's table
 * selection model joins the owner's selectionGroup when the panel is created and leaves it when
 * the panel is destroyed.
 */
package com.zendeno.frontend.controlobjects;

import com.welneria.framework.gui.PlainScrollPane;
import com.jidesoft.grid.HierarchicalPanel;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.zendeno.core.model.SampleCounter;

import java.awt.Component;

import javax.swing.ListSelectionModel;

class DetailComponentFactory
  implements HierarchicalTableComponentFactory
{
  final ControlObjectsView owner;

  DetailComponentFactory(ControlObjectsView owner)
  {
    this.owner = owner;
  }

  public Component createChildComponent(HierarchicalTable table, Object value, int row) {
    // value is the row's SampleCounter; any other type fails the cast.
    SampleCounter counter = (SampleCounter)value;
    ProbeTable probeTable = new ProbeTable(counter, this.owner);
    HierarchicalPanel panel = new HierarchicalPanel(new PlainScrollPane(probeTable));
    panel.setBackground(table.getBackground());
    ListSelectionModel selectionModel = this.owner.getSelectionModelOf(panel);
    this.owner.selectionGroup.add(selectionModel);
    return panel;
  }

  public void destroyChildComponent(HierarchicalTable table, Component component, int row) {
    this.owner.selectionGroup.remove(this.owner.getSelectionModelOf(component));
  }
}
