/*
 * Shows the chain of selection steps as a vertical stack of panels inside a scroll viewport, with
 * the newest step on top, or a placeholder label when there are no steps. The steps list and the
 * panels list are kept in parallel, both with the newest entry first. Every mutator holds the AWT
 * tree lock, which paint also takes, and most of them rebuild the children through refreshPanels.
 * Snapshots copy both lists so that restore can bring back an earlier chain. The steps are
 * exported as HTML newest first and as XML oldest first.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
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

    private HeapWalkerView view;
    private JLabel emptyLabel;
    /**
     * Holds the SelectionStep objects at the same positions as their panels in panels.
     */
    private LinkedList steps = new LinkedList();
    private LinkedList panels = new LinkedList();
    private boolean entireHeapShown;

    public SelectionStepsPanel(HeapWalkerView hwview)
    {
        this.view = hwview;
        setBackground(Color.WHITE);
        createEmptyLabel();
        layoutComponents();
    }
    
    public HeapWalkerView getView()
    {
        return this.view;
    }
    
    public int getItemCount()
    {
        // Adds one when the entire heap is flagged as shown, e.g. two panels with the flag set
        // give 3.
        return this.panels.size() + (this.entireHeapShown ? 1 : 0);
    }
    
    public void setEntireHeapShown(boolean flag)
    {
        this.entireHeapShown = flag;
    }
    
    @Override
    public void paint(Graphics g)
    {
        // Taking the tree lock keeps painting from running while a mutator, holding the same lock,
        // has removed the children but not yet re-added them.
        synchronized (getTreeLock())
        {
            super.paint(g);
        }
    }
    
    public StepSnapshot snapshot()
    {
        return new StepSnapshot(this.steps, this.panels);
    }

    public void restore(StepSnapshot snapshot)
    {
        synchronized (getTreeLock())
        {
            removeAll();
            this.steps = snapshot.getSteps();
            this.panels = snapshot.getPanels();
            refreshPanels();
        }
    }
    
    public void addStep(SelectionStep step)
    {
        synchronized (getTreeLock())
        {
            int c = this.panels.size();
            if (c == 0)
            {
                remove(emptyLabel);
            }
            // Numbers count up from the oldest step: with two steps present, the new one becomes
            // step 3 and goes to the front.
            step.setStepNumber(c + 1);
            removeAll();
            this.steps.addFirst(step);
            this.panels.addFirst(step.createPanel());
            refreshPanels();
            ((JViewport)getParent()).setViewPosition(new Point(0, 0));
        }
    }
    
    public void removeLastStep()
    {
        synchronized (getTreeLock())
        {
            // Children are only removed here; refreshPanels re-adds the remaining panels. On empty
            // lists removeFirst throws NoSuchElementException.
            removeAll();
            this.steps.removeFirst();
            this.panels.removeFirst();
        }
    }

    public void clearSteps()
    {
        synchronized (getTreeLock())
        {
            removeAll();
            this.steps.clear();
            this.panels.clear();
            refreshPanels();
        }
    }
    
    public void truncateToFirst()
    {
        synchronized (getTreeLock())
        {
            removeAll();
            // Because steps are added at the front, the entry left at the end is the earliest
            // added, so only step 1 remains.
            while (this.panels.size() > 1)
            {
                this.panels.removeFirst();
            }
            while (this.steps.size() > 1)
            {
                this.steps.removeFirst();
            }
            refreshPanels();
        }
    }
    
    @Override
    public boolean getScrollableTracksViewportWidth()
    {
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
    
    /**
     * Scrolling moves 100 pixels per block and 10 per unit in either direction.
     */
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
        this.emptyLabel = new JLabel("The entire heap is shown.");
        this.emptyLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }
    
    private void layoutComponents()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(this.emptyLabel);
    }
    
    public void refreshPanels()
    {
        // Callers clear the children first; this method only adds. The parent must be a JViewport,
        // since the view is reset to the top.
        if (this.panels.size() == 0)
        {
            add(this.emptyLabel);
        }
        else
        {
            for (Iterator iter = this.panels.iterator(); iter.hasNext();)
            {
                JPanel panel = (JPanel)iter.next();
                add(panel);
            }
        }
        ((JViewport)getParent()).setViewPosition(new Point(0, 0));
    }

    public void writeHtml(PrintWriter writer, File file)
    {
        // Steps are written newest first, in list order.
        writer.print("<hr size=\"1\"><br />\n<table border=\"0\" cellpadding=\"8\">");
        for(Iterator stepIter = this.steps.iterator(); stepIter.hasNext();)
        {
            SelectionStep step = (SelectionStep)stepIter.next();
            step.writeHtml(writer, file);
        }
        writer.print("</table>");
    }
    
    public Element toXml()
    {
        Element result = new Element("selectionSteps");
        // A reversed copy puts the oldest step first in the XML without reordering the live list.
        List list = new ArrayList(this.steps);
        Collections.reverse(list);
        for (Iterator stepIter = list.iterator(); stepIter.hasNext();)
        {
            SelectionStep step = (SelectionStep) stepIter.next();
            result.addContent(step.toXml());
        }
        return result;
    }

}
