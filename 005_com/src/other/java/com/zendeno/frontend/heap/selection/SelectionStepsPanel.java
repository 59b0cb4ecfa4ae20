/*
 * Shows the selection steps as a vertical stack inside a scroll viewport, with the newest step on
 * top and a placeholder label when there are none. The steps and their panels are kept in two
 * LinkedLists in the same order, newest first, and every change to them runs while holding the AWT
 * tree lock, which paint also takes. snapshot and restore swap the lists through StepSnapshot.
 * writeHtml exports the steps newest first, while toXml reverses them to oldest first.
 */
package com.zendeno.frontend.heap.selection;

import com.welneria.framework.gui.SwingUtils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;

import org.jdom2.Element;

public class SelectionStepsPanel extends JPanel implements Scrollable {
  private DescriptionContext context;
  /**
   * Parallel to panels: index 0 in both lists is the most recently added step.
   */
  private LinkedList<SelectionStep> steps = new LinkedList<SelectionStep>();
  private LinkedList<JPanel> panels = new LinkedList<JPanel>();
  private JLabel emptyLabel;
  /**
   * When true, getStepCount counts one step beyond the panels, for example 2 panels plus the
   * entire-heap step gives 3.
   */
  private boolean entireHeapShown;

  public SelectionStepsPanel(DescriptionContext context) {
    this.context = context;
    setBackground(SwingUtils.getControlBackgroundColor());

    createEmptyLabel();

    layoutPanels();
  }

  public DescriptionContext getContext() {
    return context;
  }

  public int getStepCount() {
    return panels.size() + (entireHeapShown ? 1 : 0);
  }

  public void setEntireHeapShown(boolean entireHeapShown) {
    this.entireHeapShown = entireHeapShown;
  }

  @Override
  public void paint(Graphics g) {
    // painting and changes to the steps are synchronized on the tree lock
    synchronized (getTreeLock())
    {
      super.paint(g);
    }
  }

  public StepSnapshot snapshot() {
    return new StepSnapshot(steps, panels);
  }

  /**
   * Removes the current components before installing the snapshot's list copies, then relays them
   * out.
   */
  public void restore(StepSnapshot snapshot) {
    synchronized (getTreeLock())
    {
      removeAll();
      steps = snapshot.getSteps();
      panels = snapshot.getPanels();
      relayout();
    }
  }

  /**
   * Adds a step to top of list.
   *
   * @param step a step to be added
   */
  public void addStep(SelectionStep step) {
    // Numbers the new step as current count plus one, so the first step is 1 and later steps get
    // higher numbers as they are placed on top. Requires the parent to be a JViewport, which is
    // then scrolled to the top.
    synchronized (getTreeLock())
    {
      int count = panels.size();
      if (count == 0)
        remove(emptyLabel);
      step.setStepNumber(count + 1);
      removeAll();
      steps.addFirst(step);
      panels.addFirst(step.createPanel());
      relayout();
      ((JViewport) getParent()).setViewPosition(new Point(0, 0));
    }
  }

  /**
   * Removes the newest step and panel (the first in each list); it throws on empty lists and
   * leaves the panel with no children until relayout is called.
   */
  public void removeLastStep() {
    synchronized (getTreeLock())
    {
      removeAll();
      steps.removeFirst();
      panels.removeFirst();
    }
  }

  public void clearSteps() {
    synchronized (getTreeLock())
    {
      removeAll();
      steps.clear();
      panels.clear();
      relayout();
    }
  }

  /**
   * Drops steps from the front until one is left, so the oldest survives: steps 3, 2, 1 become 1.
   */
  public void trimToFirstStep() {
    synchronized (getTreeLock())
    {
      removeAll();
      while (panels.size() > 1)
        panels.removeFirst();
      while (steps.size() > 1)
        steps.removeFirst();
      relayout();
    }
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    return false;
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    return false;
  }

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    // Returning null leaves the viewport's preferred size to the enclosing scroll pane.
    return null;
  }

  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 100;
  }

  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 10;
  }

  private void createEmptyLabel() {
    emptyLabel = new JLabel(HeapWalkerMessages.getString("entire.heap.shown.label"));
    emptyLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
  }

  private void layoutPanels() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(emptyLabel);
  }

  /**
   * Adds panels in list order, newest at the top, or the placeholder when there are none. Callers
   * remove the components first, and the parent must be a JViewport.
   */
  public void relayout() {
    if (panels.size() == 0)
      add(emptyLabel);
    else
      for (JPanel panel : panels)
        add(panel);
    ((JViewport) getParent()).setViewPosition(new Point(0, 0));
  }

  public void writeHtml(PrintWriter out, File exportDir) {
    out.print("<hr size=\"1\"><br />\n<table border=\"0\" cellpadding=\"8\">");
    for (SelectionStep step : steps)
      step.writeHtml(out, exportDir);
    out.print("</table>");
  }

  /**
   * The list is copied before reversing so the live step order stays newest first.
   */
  public Element toXml() {
    Element element = new Element("selectionSteps");
    List<SelectionStep> list = new ArrayList<SelectionStep>(steps);
    Collections.reverse(list);
    for (SelectionStep step : list)
      element.addContent(step.toXml());
    return element;
  }
}
