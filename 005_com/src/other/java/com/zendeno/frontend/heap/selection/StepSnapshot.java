/*
 * Stores copies of the step and panel lists, and each getter returns a new copy, so one snapshot
 * can be restored more than once. The copies are shallow, so the steps and panels themselves are
 * shared.
 */
package com.zendeno.frontend.heap.selection;

import java.util.LinkedList;

import javax.swing.JPanel;

/**
 * A Snapshot for selection steps.
 */
public class StepSnapshot {
  private LinkedList<SelectionStep> steps;
  private LinkedList<JPanel> panels;

  public StepSnapshot(LinkedList<SelectionStep> steps, LinkedList<JPanel> panels) {
    this.steps = new LinkedList<SelectionStep>(steps);
    this.panels = new LinkedList<JPanel>(panels);
  }

  public LinkedList<SelectionStep> getSteps() {
    return new LinkedList<SelectionStep>(steps);
  }

  public LinkedList<JPanel> getPanels() {
    return new LinkedList<JPanel>(panels);
  }
}
