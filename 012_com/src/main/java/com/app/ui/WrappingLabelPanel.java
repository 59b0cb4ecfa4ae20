package com.app.ui;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.text.BreakIterator;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel that word-wraps its text into one label per line, stacked vertically. Every doLayout
 * clears the labels and rebuilds them for the current width, using a line BreakIterator and the
 * font metrics to decide where each line ends. When padLines is false the first layout fixes the
 * line count, and later layouts cut off or pad with blank lines to keep that count.
 */
public class WrappingLabelPanel extends JPanel
{
    private String text;
    private int minWidth;
    private boolean padLines;
    /**
     * Integer.MAX_VALUE means no limit yet; relayout replaces it with the first layout's line
     * count when padLines is false.
     */
    private int maxLines = Integer.MAX_VALUE;

    public WrappingLabelPanel(String text)
    {
        this(text, 0, true);
    }

    public WrappingLabelPanel(String text, int minWidth, boolean padLines)
    {
        this.text = text;
        this.minWidth = minWidth;
        this.padLines = padLines;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(new JLabel(" ")); //placeholder line until doLayout builds the wrapped lines
    }

    public void setText(String text)
    {
        this.text = text;
        relayout();
        revalidate();
        repaint();
    }

    public void doLayout()
    {
        relayout();
        // Exceptions from the box layout pass are caught and discarded, so the lines built by
        // relayout stay in place.
        try
        {
            super.doLayout();
        }
        catch (Exception exception)
        {
        }
    }

    public void paint(Graphics graphics)
    {
        // Paints under the tree lock, the same lock relayout holds, so painting never sees a
        // half-rebuilt set of labels.
        synchronized (getTreeLock())
        {
            super.paint(graphics);
        }
    }

    private int addLine(BreakIterator breaker, int pos)
    {
        int next = 0, ret = 0;
        Graphics ganteng = getGraphics();
        FontMetrics fontMetrics = ganteng.getFontMetrics();
        Insets insets = getInsets();
        // Usable width is the panel width inside its insets, but never less than minWidth.
        int w = Math.max(getWidth() - insets.left - insets.right, minWidth);
        while ((next = breaker.next()) != BreakIterator.DONE)
        {
            // Keeps the last break whose text from pos still measures narrower than the width and
            // stops at the first one that does not.
            if (fontMetrics.getStringBounds(text, pos, next, ganteng).getWidth() >= w) break;
            ret = next;
        }
        // Running out of breaks means the rest of the text fits, so the line takes all of it.
        if (next == BreakIterator.DONE) ret = text.length();
        // A single word wider than the panel still gets a line of its own instead of stalling the
        // wrap.
        if (ret == 0 && next > pos) ret = next; // at least add one word
        // Returns -1 when no text was added, which ends the loop in relayout.
        if (ret == 0 || pos == ret) return -1;
        JLabel label = new JLabel(text.substring(pos, ret));
        label.setFont(getFont());
        add(label);
        return ret;
    }

    private void relayout()
    {
        synchronized (getTreeLock())
        {
            removeAll();
            int ret = 0;
            int line = 0;
            BreakIterator breaker = BreakIterator.getLineInstance();
            breaker.setText(text);
            // Stops when addLine reports no more text or the line limit is reached; line also
            // counts the final attempt that returned -1.
            while (ret != -1 && line < maxLines)
            {
                ret = addLine(breaker, ret);
                line++;
            }
            if (!padLines)
            {
                // On the first layout the count is only recorded; later layouts add blank labels
                // for missing lines, so the panel's height stays the same when the text or width
                // changes.
                if (maxLines == Integer.MAX_VALUE)
                {
                    maxLines = line;
                }
                else
                {
                    for (int i = line; i < maxLines; i++)
                    {
                        add(new JLabel(" "));
                    }
                }
            }
        }
    }
}
