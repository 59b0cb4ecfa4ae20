/*
 * Shows the chain of selection steps as a vertical stack of panels with the newest at the top, or
 * a placeholder saying the whole heap is shown when there are none. The steps list and the panels
 * list run in parallel with the newest entry first. Changes clear the children under the AWT tree
 * lock, and layoutPanels adds them back in list order and scrolls the enclosing viewport to the
 * top. Snapshots copy both lists so an earlier state can be restored; HTML export writes the steps
 * newest first and XML export writes them oldest first.
 */
package com.zendeno.frontend.heapwalker;

import java.awt.Color;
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

public class SelectionStepsPanel extends JPanel implements Scrollable
{
    private HeapWalkerView model;

    private JLabel emptyLabel;

    /**
     * Index 0 is the newest step in both lists, and panels.get(i) is the panel created for
     * steps.get(i).
     */
    private LinkedList<SelectionStep> steps  = new LinkedList<SelectionStep>();
    private LinkedList<JPanel>        panels = new LinkedList<JPanel>();

    private boolean showingHeap;

    public SelectionStepsPanel(HeapWalkerView model)
    {
        this.model = model;
        setBackground(Color.WHITE);

        createEmptyLabel();
        initLayout();
    }

    public HeapWalkerView getModel()
    {
        return model;
    }

    public int getPanelCount()
    {
        // One extra entry is counted while showingHeap is set, so three step panels plus the heap
        // give 4.
        return panels.size() + (showingHeap ? 1 : 0);
    }

    public void setShowingHeap(boolean showingHeap)
    {
        this.showingHeap = showingHeap;
    }

    public void paint(Graphics g)
    {
        // Painting holds the same lock as the step methods, so it does not run while one of them
        // is rebuilding the children.
        synchronized (getTreeLock()) {
            super.paint(g);
        }
    }

    public SelectionSnapshot getSnapshot()
    {
        return new SelectionSnapshot(steps, panels);
    }

    public void restoreSnapshot(SelectionSnapshot snapshot)
    {
        synchronized (getTreeLock()) {
            removeAll();
            // The snapshot hands out fresh copies, so later edits here leave it usable for another
            // restore.
            steps  = snapshot.getSteps();
            panels = snapshot.getPanels();
            layoutPanels();
        }
    }

    public void addStep(SelectionStep step)
    {
        synchronized (getTreeLock()) {
            int stepCount = panels.size();
            if (stepCount == 0) {
                // With no panels only the placeholder is on screen; removeAll below would also
                // drop it.
                remove(emptyLabel);
            }
            // Numbers count from the oldest step: with two panels already present, the new step
            // becomes 3.
            step.setStepNumber(stepCount + 1);
            removeAll();
            steps.addFirst(step);
            panels.addFirst(step.createPanel());
            layoutPanels();
            ((JViewport) getParent()).setViewPosition(new Point(0, 0));
        }
    }

    public void removeFirstStep()
    {
        synchronized (getTreeLock()) {
            removeAll();
            // Throws NoSuchElementException when there are no steps.
            steps.removeFirst();
            panels.removeFirst();
        }
    }

    public void clearSteps()
    {
        synchronized (getTreeLock()) {
            removeAll();
            steps.clear();
            panels.clear();
            layoutPanels();
        }
    }

    public void resetToFirstStep()
    {
        synchronized (getTreeLock()) {
            // Keeps only the last element of each list, which is the oldest step, the one numbered
            // 1.
            removeAll();
            while (panels.size() > 1) panels.removeFirst();
            while (steps.size() > 1) steps.removeFirst();
            layoutPanels();
        }
    }
    
    // implementation of Scrollable

    public boolean getScrollableTracksViewportWidth()
    {
        // Because the panel tracks the viewport in neither direction, it can grow past it and
        // scroll both ways; a unit step is 10 pixels and a block is 100.
        return false;
    }

    public boolean getScrollableTracksViewportHeight()
    {
        return false;
    }

    public Dimension getPreferredScrollableViewportSize()
    {
        return null;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        return 100;
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        return 10;
    }

    private void createEmptyLabel()
    {
        emptyLabel  = new JLabel("The entire heap is shown.");
        emptyLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    private void initLayout()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(emptyLabel);
    }

    public void layoutPanels()
    {
        // Adds children without removing any, so callers clear the panel first; the parent must be
        // a JViewport, or the cast throws ClassCastException.
        if (panels.size() == 0) {
            add(emptyLabel);
        }
        else {
            for (JPanel panel : panels) {
                add(panel);
            }
        }
        ((JViewport) getParent()).setViewPosition(new Point(0, 0));
    }

    public void writeHtml(PrintWriter writer, File parentDirectory)
    {
        writer.print("<hr size=\"1\"><br />\n<table border=\"0\" cellpadding=\"8\">");
        // Steps are written newest first, in the same order as on screen.
        for (SelectionStep selectionStep : steps) {
            selectionStep.writeHtml(writer, parentDirectory);
        }
        writer.print("</table>");
    }

    public Element toXml() {
        Element element = new Element("selectionSteps");

        // Reverses a copy so the XML lists the steps oldest first without changing the live list.
        List<SelectionStep> reversedSteps = new ArrayList<SelectionStep>(steps);
        Collections.reverse(reversedSteps);
        for (SelectionStep selectionStep: reversedSteps) {
            element.addContent(selectionStep.toXml());
        }

        return element;
    }
}
