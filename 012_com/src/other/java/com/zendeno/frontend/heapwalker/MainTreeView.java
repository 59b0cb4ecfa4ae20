/*
 * Shows the heap walker's selection steps as a scrollable vertical list, newest at the top. Two
 * parallel lists hold each step and its rendered panel at the same index. Every change empties the
 * container and re-adds the panels from those lists, or adds the "entire heap" label when there
 * are none. Mutations and painting hold the AWT tree lock, and the lists can be saved into a
 * PanelListHolder and restored for undo.
 */
package com.zendeno.frontend.heapwalker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.PrintWriter;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;

public class MainTreeView extends JPanel implements Scrollable {
  private HeapWalkerView view;
  private JLabel emptyLabel;
  private LinkedList<ComponentBase> steps = new LinkedList<ComponentBase>();
  private LinkedList<JPanel> panels = new LinkedList<JPanel>();
  /**
   * When set, getStepCount reports one more than the panel count, so two panels give 3.
   */
  private boolean entireHeapShown;

  public MainTreeView(HeapWalkerView view) {
    this.view = view;
    setBackground(Color.WHITE);
    createEmptyLabel();
    layoutComponents();
  }

  public HeapWalkerView getView() {
    return view;
  }

  public int getStepCount() {
    return panels.size() + (entireHeapShown ? 1 : 0);
  }

  public void setEntireHeapShown(boolean entireHeapShown) {
    this.entireHeapShown = entireHeapShown;
  }

  public void paint(Graphics g) {
    synchronized (getTreeLock()) {
      super.paint(g);
    }
  }

  public PanelListHolder saveHistory() {
    return new PanelListHolder(steps, panels);
  }

  /**
   * Replaces both lists with the holder's and rebuilds the children from them. An empty panel list
   * brings back the empty label.
   */
  public void restoreHistory(PanelListHolder h) {
    synchronized (getTreeLock()) {
      removeAll();
      steps = h.getViews();
      panels = h.getPanels();
      refreshComponents();
    }
  }

  /**
   * The new step is numbered one past the current panel count, so with two panels it becomes step
   * 3. It is inserted at the head of both lists so it is drawn first.
   */
  public void pushStep(ComponentBase step) {
    synchronized (getTreeLock()) {
      int count = panels.size();
      if (count == 0) {
        remove(emptyLabel);
      }
      step.setStepNumber(count + 1);
      this.removeAll();
      steps.addFirst(step);
      panels.addFirst(step.createPanel());
      refreshComponents();

      // ScrollBar to top
      JViewport viewport = (JViewport) getParent();
      // The cast above requires the parent to be a JViewport, or it throws ClassCastException. The
      // view then scrolls to the top, where the new step appears.
      viewport.setViewPosition(new Point(0, 0));
    }
  }

  public void popStep() {
    synchronized (getTreeLock()) {
      this.removeAll();
      // Drops the newest step from both lists. If the lists are empty, removeFirst throws
      // NoSuchElementException.
      steps.removeFirst();
      panels.removeFirst();
      refreshComponents();
    }
  }

  public void clearSteps() {
    synchronized (getTreeLock()) {
      this.removeAll();
      steps.clear();
      panels.clear();
      refreshComponents();
    }
  }

  public void resetToFirstStep() {
    synchronized (getTreeLock()) {
      this.removeAll();
      // New steps are added at the head, so removing from the head until one remains keeps the
      // oldest step, step 1.
      while (panels.size() > 1) {
        panels.removeFirst();
      }
      while (steps.size() > 1) {
        steps.removeFirst();
      }
      refreshComponents();
    }
  }

  /**
   * Not tracking the viewport's width or height lets the panel grow beyond the viewport, so scroll
   * bars can appear.
   */
  public boolean getScrollableTracksViewportWidth() {
    return false;
  }

  public boolean getScrollableTracksViewportHeight() {
    return false;
  }

  public Dimension getPreferredScrollableViewportSize() {
    return null;
  }

  /**
   * Uses fixed scroll increments in both orientations: 100 pixels per block and 10 per unit.
   */
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 100;
  }

  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 10;
  }

  private void createEmptyLabel() {
    emptyLabel = new JLabel("The entire heap is shown.");
    emptyLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
  }

  private void layoutComponents() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(emptyLabel);
  }

  private void refreshComponents() {
    if (panels.size() == 0) {
      add(emptyLabel);
    } else {
      for (JPanel panel : panels) {
        add(panel);
      }
    }
  }

  public void writeHtml(PrintWriter out, File urlPrefix) {
    out.print("<hr size=\"1\"><br />\n<table border=\"0\" cellpadding=\"8\">");
    // Writes the rows newest first, matching the order on screen.
    for (ComponentBase step : steps) {
      step.writeHtml(out, urlPrefix);
    }
    out.print("</table>");
  }
}
