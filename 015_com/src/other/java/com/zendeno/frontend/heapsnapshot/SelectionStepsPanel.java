/*
 * Shows the heap walker's selection steps as a vertical stack of step panels inside a scroll
 * viewport, newest on top, or a single "entire heap" label when there are none. Steps and panels
 * are kept in two parallel lists, newest first, and each mutator changes them together with the
 * child components under the AWT tree lock. snapshot and restore copy both lists out and back in.
 * writeHtml exports the steps newest first; toXml exports them oldest first.
 */
package com.zendeno.frontend.heapsnapshot;

import com.welneria.framework.gui.EditorUiUtils;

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
    private HeapWalkerView context;

    private JLabel emptyLabel;

    /**
     * Parallel to stepPanels: index 0 in both lists is the newest step.
     */
    private LinkedList<SelectionStep> steps = new LinkedList<SelectionStep>();
    private LinkedList<JPanel> stepPanels = new LinkedList<JPanel>();

    /**
     * Counted by getStepCount as one extra step, but not laid out by this panel.
     */
    private boolean hasTrailingPanel;

    public SelectionStepsPanel(HeapWalkerView context)
    {
        this.context = context;
        setBackground(EditorUiUtils.getContentBackground());

        createEmptyLabel();
        initLayout();
    }

    public HeapWalkerView getContext()
    {
        return context;
    }

    public int getStepCount()
    {
        return stepPanels.size() + (hasTrailingPanel ? 1 : 0);
    }

    public void setTrailingPanel(boolean b)
    {
        hasTrailingPanel = b;
    }

    @Override
    public void paint(Graphics g)
    {
        // Painting takes the same tree lock as the mutators, so a paint does not see the child
        // list half rebuilt.
        synchronized (getTreeLock())
        {
            super.paint(g);
        }
    }

    public SelectionStateSnapshot snapshot()
    {
        return new SelectionStateSnapshot(steps, stepPanels);
    }

    public void restore(SelectionStateSnapshot snapshot)
    {
        synchronized (getTreeLock())
        {
            // Children are removed before the lists are swapped in, because refreshSteps only adds
            // components.
            removeAll();
            steps = snapshot.getSteps();
            stepPanels = snapshot.getPanels();
            refreshSteps();
        }
    }

    public void pushStep(SelectionStep step)
    {
        synchronized (getTreeLock())
        {
            // Numbering uses the count before the push, so steps are numbered 1, 2, 3 in push
            // order while the newest is placed first. The number must be set before buildPanel
            // prints it, and the cast below needs a JViewport parent.
            int stepCount = stepPanels.size();

            if (stepCount == 0)
            {
                remove(emptyLabel);
            }
            step.setStepNumber(stepCount + 1);

            removeAll();
            steps.addFirst(step);
            stepPanels.addFirst(step.buildPanel());
            refreshSteps();
            
            ((JViewport) getParent()).setViewPosition(new Point(0, 0));
        }
    }

    public void popStep()
    {
        synchronized (getTreeLock())
        {
            // Removes the newest step, its panel and every child component. On empty lists,
            // removeFirst throws NoSuchElementException.
            removeAll();
            steps.removeFirst();
            stepPanels.removeFirst();
        }
    }

    public void clearSteps()
    {
        synchronized (getTreeLock())
        {
            removeAll();
            steps.clear();
            stepPanels.clear();
            refreshSteps();
        }
    }

    
    public void trimToFirstStep()
    {
        synchronized (getTreeLock())
        {
            removeAll();

            // Removing from the front keeps only the last element, which is the oldest step (step
            // 1); empty lists stay empty.
            while (stepPanels.size() > 1)
            {
                stepPanels.removeFirst();
            }

            while (steps.size() > 1)
            {
                steps.removeFirst();
            }

            refreshSteps();
        }
    }

    @Override
    public boolean getScrollableTracksViewportWidth()
    {
        // Returning false for both axes keeps the panel at its preferred size, so the viewport
        // scrolls it instead of stretching it. Scrolling moves 10 pixels per unit and 100 per
        // block.
        return false;
    }

    @Override
    public boolean getScrollableTracksViewportHeight()
    {
        return false;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize()
    {
        return null;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        return 100;
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        return 10;
    }

    private void createEmptyLabel()
    {
        emptyLabel = new JLabel("The entire heap is shown.");
        //noinspection MagicNumber
        emptyLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    private void initLayout()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(emptyLabel);
    }

    public void refreshSteps()
    {
        // Adds the empty label, or each panel in list order (newest first), to the vertical box
        // layout and then scrolls to the top. Callers remove the children first, and the parent
        // must be a JViewport.
        if (stepPanels.size() == 0)
        {
            add(emptyLabel);
        } 

        else
        {
            for (JPanel stepPanel : stepPanels)
            {
                add(stepPanel);
            }
        }

        ((JViewport) getParent()).setViewPosition(new Point(0, 0));
    }

    public void writeHtml(PrintWriter htmlWriter, File directory)
    {
        //noinspection HardcodedLineSeparator
        htmlWriter.print("<hr size=\"1\"><br />\n" +
                "<table border=\"0\" cellpadding=\"8\">");
        // Rows follow list order, so the newest step comes first in the HTML.
        for (SelectionStep step : steps)
        {
            step.writeHtmlRow(htmlWriter, directory);
        }
        htmlWriter.print("</table>");
    }

    public Element toXml()
    {
        Element list = new Element("selectionSteps");
        // Reversing a copy gives oldest-first XML without reordering the steps list itself.
        List<SelectionStep> copy = new ArrayList<SelectionStep>(steps);
        Collections.reverse(copy);
        for (SelectionStep step : copy)
        {
            list.addContent(step.toElement());
        }
        return list;
    }
}
