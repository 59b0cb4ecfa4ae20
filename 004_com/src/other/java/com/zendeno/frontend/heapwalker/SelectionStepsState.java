/*
 * Holds snapshots of the steps and panels lists. The constructor and both getters copy the lists,
 * so neither the source panel nor a caller that restores from this state can alter the saved
 * snapshot.
 */
package com.zendeno.frontend.heapwalker;

import java.util.LinkedList;

import javax.swing.JPanel;

public class SelectionStepsState
{
  private LinkedList<SelectionStep> steps;
  private LinkedList<JPanel> panels;

  public SelectionStepsState(LinkedList<SelectionStep> mySteps, LinkedList<JPanel> myPanels) {
    steps = new LinkedList<SelectionStep>(mySteps);
    panels = new LinkedList<JPanel>(myPanels);
  }

  public LinkedList<SelectionStep> getSteps() {
    return new LinkedList<>(steps);
  }

  public LinkedList<JPanel> getPanels() {
    return new LinkedList<JPanel>(panels);
  }
}
