/*
 * Stacks the panels of the selection steps vertically inside a scroll viewport, newest first, and
 * shows a placeholder label when there are none. Steps and panels are parallel lists kept in the
 * same order, and changes to them run under the AWT tree lock. Changes remove all children, and
 * refreshPanels adds them back. The parent must be a JViewport, because refreshing casts it to
 * scroll back to the top. The steps are also written as an HTML table, newest first, and as an XML
 * element, oldest first.
 */
package com.zendeno.frontend.selection;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import com.welneria.framework.gui.EdtRunner;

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
    private HeapWalkerView context;
    private JLabel emptyLabel;
    /**
     * Index 0 holds the newest step, with its panel at the same index in panels.
     */
    private LinkedList<SelectionStep> steps = new LinkedList<SelectionStep>();
    private LinkedList<JPanel> panels = new LinkedList<JPanel>();
    private boolean entireHeapShown;

    public SelectionStepsPanel(HeapWalkerView context) {
        this.context = context;

        setBackground(EdtRunner.getBackgroundColor());

        createEmptyLabel();
        initLayout();
    }

    public HeapWalkerView getContext() {
        return context;
    }

    /**
     * With two panels and the entire heap shown, the count is 3.
     */
    public int getStepCount() {
        return panels.size() + (entireHeapShown ? 1 : 0);
    }

    public void setEntireHeapShown(boolean entireHeapShown) {
        this.entireHeapShown = entireHeapShown;
    }

    /**
     * Painting takes the same lock as the step changes, so it never sees the children half
     * rebuilt.
     */
    public void paint(Graphics g) {
        synchronized (getTreeLock()) {
            super.paint(g);
        }
    }

    public SelectionState getState() {
        return new SelectionState(steps, panels);
    }

    public void setState(SelectionState state) {
        synchronized (getTreeLock()) {
            removeAll();

            this.steps = state.getSteps();
            this.panels = state.getPanels();

            refreshPanels();
        }
    }

    /**
     * The new step is numbered from the current panel count, so the first step gets 1, and it is
     * numbered before buildPanel reads the number. The step and its panel go to the front of both
     * lists.
     */
    public void addStep(SelectionStep selectionStep) {
        synchronized (getTreeLock()) {
            int numPanels = panels.size();
            if (numPanels == 0) {
                remove(emptyLabel);
            }

            selectionStep.setStepNumber(numPanels + 1);

            removeAll();

            steps.addFirst(selectionStep);
            panels.addFirst(selectionStep.buildPanel());

            refreshPanels();

            ((JViewport) getParent()).setViewPosition(new Point(0, 0));
        }
    }

    /**
     * Drops the newest step and panel and leaves the panel without children until refreshPanels is
     * called. On empty lists, removeFirst throws NoSuchElementException.
     */
    public void removeLastStep() {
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

            refreshPanels();
        }
    }

    /**
     * Removing from the front keeps only the last entry, which is the oldest step, numbered 1.
     */
    public void resetToFirstStep() {
        synchronized (getTreeLock()) {
            removeAll();

            while (panels.size() > 1) {
                panels.removeFirst();
            }

            while (steps.size() > 1) {
                steps.removeFirst();
            }

            refreshPanels();
        }
    }

    /**
     * Neither dimension tracks the viewport, so the panel keeps its preferred size and scrolls
     * both ways.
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
     * Block scrolling moves 100 pixels, against 10 for a unit step.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 100;
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 10;
    }

    private void createEmptyLabel() {
        emptyLabel = new JLabel(HeapWalkerMessages.getString("entire.heap.shown.label"));
        emptyLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    private void initLayout() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(emptyLabel);
    }

    /**
     * Adds children without removing any, so callers clear the panel first to avoid stale
     * children.
     */
    public void refreshPanels() {
        if (panels.isEmpty()) {
            add(emptyLabel);
        }
        else {
            for (JPanel panel : panels) {
                add(panel);
            }
        }
        ((JViewport) getParent()).setViewPosition(new Point(0, 0));
    }

    public void writeHtml(PrintWriter writer, File outputDir) {
        writer.print("<hr size=\"1\"><br />\n<table border=\"0\" cellpadding=\"8\">");

        for (SelectionStep selectionStep : steps) {
            selectionStep.writeHtml(writer, outputDir);
        }

        writer.print("</table>");
    }

    /**
     * Reverses a copy so the XML lists step 1 first, leaving steps in its newest-first order.
     */
    public Element toElement() {
        Element element = new Element("selectionSteps");

        List<SelectionStep> reverseSteps = new ArrayList<SelectionStep>(steps);
        Collections.reverse(reverseSteps);
        
        for (SelectionStep step : reverseSteps) {
            element.addContent(step.toElement());
        }

        return element;
    }
}
