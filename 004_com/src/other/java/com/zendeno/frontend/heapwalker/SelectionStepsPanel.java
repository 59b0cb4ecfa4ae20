/*
 * Stacks the step panels vertically in a scrollable panel, newest on top, and shows an "entire
 * heap" label when there are no steps. steps and panels are parallel lists in the same order, with
 * the newest first. Each change runs under the AWT tree lock, removes every child and re-adds the
 * children through refreshSteps. getState and restoreState snapshot and reinstate both lists
 * together. HTML export writes the newest step first, while XML export writes the oldest first.
 */
package com.zendeno.frontend.heapwalker;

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

import static com.welneria.framework.gui.GuiUtils.getPanelBackground;
import static com.zendeno.frontend.Messages.getMessage;

public class SelectionStepsPanel extends JPanel implements Scrollable
{
  private HeapWalkerView context;
  private JLabel entireHeapLabel;
  private LinkedList<SelectionStep> steps = new LinkedList<SelectionStep>();
  private LinkedList<JPanel> panels = new LinkedList<JPanel>();
  private boolean entireHeapShown;

  public SelectionStepsPanel(HeapWalkerView context) {
    this.context = context;
    setBackground(getPanelBackground());
    createEntireHeapLabel();
    layoutComponents();
  }

  public HeapWalkerView getContext() {
    return context;
  }

  /**
   * Counts the panels plus one while the entire heap is shown; for example, 2 panels with the heap
   * shown gives 3.
   */
  public int getStepCount() {
    return panels.size() + (entireHeapShown ? 1 : 0);
  }

  public void setEntireHeapShown(boolean entireHeapShown) {
    this.entireHeapShown = entireHeapShown;
  }

  @Override
  public void paint(Graphics g) {
    // Painting takes the same tree lock as the mutating methods, so it never runs during one of
    // their changes.
    synchronized (getTreeLock()) {
      super.paint(g);
    }
  }

  public SelectionStepsState getState() {
    return new SelectionStepsState(steps, panels);
  }

  /**
   * The state's getters return copies, so later edits to these lists leave the saved state
   * unchanged.
   */
  public void restoreState(SelectionStepsState stepsState) {
    synchronized (getTreeLock()) {
      removeAll();
      steps = stepsState.getSteps();
      panels = stepsState.getPanels();
      refreshSteps();
    }
  }

  /**
   * Numbering uses the count before adding, so the first step added is 1. The number is set before
   * createStepPanel so that the panel shows it. The parent must be a JViewport, because of the
   * cast below.
   */
  public void addStep(SelectionStep step) {
    synchronized (getTreeLock()) {
      int stepCount = panels.size();

      if (stepCount == 0) {
        remove(entireHeapLabel);
      }
      step.setStepNumber(stepCount + 1);
      removeAll();
      steps.addFirst(step);
      panels.addFirst(step.createStepPanel());
      refreshSteps();
      ((JViewport)getParent()).setViewPosition(new Point(0, 0));
    }
  }

  /**
   * Removes the newest step but does not re-add any components, so the panel stays empty until
   * refreshSteps is called. On empty lists, removeFirst throws NoSuchElementException.
   */
  public void removeFirstStep() {
    synchronized (getTreeLock()) {
      removeAll();
      steps.removeFirst();
      panels.removeFirst();
    }
  }

  public void clearSteps() {
    synchronized (getTreeLock()) {
      removeAll();
      steps.clear();
      panels.clear();
      refreshSteps();
    }
  }

  /**
   * Removes from the front, so the entry left is the oldest step, number 1. Empty lists are left
   * unchanged.
   */
  public void keepOnlyFirstStep() {
    synchronized (getTreeLock()) {
      removeAll();
      while (panels.size() > 1) {
        panels.removeFirst();
      }
      while (steps.size() > 1) {
        steps.removeFirst();
      }
      refreshSteps();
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

  private void createEntireHeapLabel() {
    entireHeapLabel = new JLabel(getMessage("entire.heap.shown.label"));
    entireHeapLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
  }

  private void layoutComponents() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(entireHeapLabel);
  }

  /**
   * Adds components without removing any first, so callers call removeAll beforehand. It resets
   * the view to the top, which requires the parent to be a JViewport.
   */
  public void refreshSteps() {
    if (panels.size() == 0) {
      add(entireHeapLabel);
    } else {
      for (JPanel panel : panels) {
        add(panel);
      }
    }
    ((JViewport)getParent()).setViewPosition(new Point(0, 0));
  }

  public void writeHtml(PrintWriter out, File exportDirectory) {
    out.print("<hr size=\"1\"><br />\n<table border=\"0\" cellpadding=\"8\">");
    for (SelectionStep step : steps) {
      step.writeHtmlRow(out, exportDirectory);
    }
    out.print("</table>");
  }

  /**
   * The reversed copy puts the oldest step first in the XML, while the steps field itself stays in
   * newest-first order.
   */
  public Element toXml() {
    Element element = new Element("selectionSteps");
    List tempSteps = new ArrayList(steps);
    Collections.reverse(tempSteps);
    for (Object temp : tempSteps) {
      SelectionStep step = (SelectionStep)temp;
      element.addContent(step.toElement());
    }
    return element;
  }
}
