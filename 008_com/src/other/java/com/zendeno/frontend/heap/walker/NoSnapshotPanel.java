/*
 * Placeholder panel for the heap walker when there is no snapshot. EmptyPanel builds the prompt
 * text around the given toolbar action, and this class appends a note about memory use below it.
 */
package com.zendeno.frontend.heap.walker;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.cardviews.EmptyPanel;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.MultiLineLabel;

import java.awt.Dimension;

import javax.swing.JLabel;

public class NoSnapshotPanel extends EmptyPanel<MainWindow> {

  public NoSnapshotPanel(HeapWalkerView context, ToolbarAction actionBar) {
    super(context, actionBar, "No snapshot has been taken. Press", "to take a new snapshot of the heap");
  }
  
  @Override
  protected void layoutComponents() {
    // The base layout must run first so that the note rows come after the prompt.
    super.layoutComponents();
    add(SwingLafUtils.wrap(new JLabel("Note: ")), "newline 2*para, split");
    // The minimum size is pinned to the preferred size so the wrapped note text is not squeezed
    // when the panel shrinks.
    MultiLineLabel note = new MultiLineLabel() {
      @Override
      public Dimension getMinimumSize() {
        return getPreferredSize();
      }
    };
    note.setText("If you do not have enough physical memory, taking a heap snapshot can become very slow, since "
                + "the object index will have to be written to the hard disk. On 32-bit systems, address-space "
                + "restrictions can have the same effect.");
    note.setBackground(getBackground());
    add(note, "growx");
  }
}
