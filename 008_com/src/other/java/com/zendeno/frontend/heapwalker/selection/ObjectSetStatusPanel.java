/*
 * Shows the current selection step's title and description, plus a button that asks the heap
 * walker to compute retained and deep sizes. Updates arrive through updateInfo from any thread and
 * are applied on the event thread. The button appears only when the step has no sizes and the
 * current set is non-empty, and the owning selection panel turns it on and off through
 * setCalculateEnabled.
 */
package com.zendeno.frontend.heapwalker.selection;

import com.welneria.framework.gui.ActionButton;
import com.sylanex.ui.widgets.LayoutPanel;
import com.sylanex.ui.widgets.TextLabel;
import com.sylanex.ui.util.Flags;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.SelectionStep;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ObjectSetStatusPanel extends LayoutPanel
{
    private TextLabel waitingLabel;
    private JLabel infoLabel;
    private ActionButton calculateButton;

    private AbstractSelectionPanel owner;

    public ObjectSetStatusPanel(AbstractSelectionPanel owner)
    {
        this.owner = owner;
        createComponents();
        layoutComponents();
    }

    /**
     * Calls from other threads are redirected with invokeLater, so the labels change after this
     * method returns. On the event thread the change is immediate.
     */
    public void updateInfo(final SelectionStep step)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    applyObjectSet(step);
                }
            });
        }
        else
        {
            applyObjectSet(step);
        }
    }

    public void setInfoText(String text)
    {
        infoLabel.setText(text);
    }

    @Override
    public void setBackground(Color bg)
    {
        super.setBackground(bg);
        // waitingLabel is null until createComponents runs, so a call made before that only
        // colours the panel itself.
        if (waitingLabel != null)
        {
            waitingLabel.setBackground(bg);
        }
    }

    private void createComponents()
    {
        waitingLabel = new TextLabel("Waiting for new object set ...");
        infoLabel = new JLabel();
        calculateButton = new ActionButton("calculate retained and deep sizes", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The button disables itself, so repeated clicks send a single request;
                // setCalculateEnabled turns it back on.
                if (calculateButton.isEnabled())
                {
                    calculateButton.setEnabled(false);
                    HeapWalkerView walker = owner.getHost().getHeapWalker();
                    walker.requestObjectById(walker.getCurrentSet().getSize());
                }
            }
        });
        calculateButton.setName("calculateSizes");

        Font labelFont = waitingLabel.getFont();

        // Compact fonts make the title 1.1 times the base size and shrink the info label and
        // button to 0.8 times. Otherwise only the title changes, to 1.3 times.
        if (Flags.useCompactFonts())
        {
            waitingLabel.setFont(labelFont.deriveFont(Font.BOLD, 1.1f * labelFont.getSize()));
            Font smallFont = labelFont.deriveFont(Font.BOLD, 0.8f * labelFont.getSize());
            infoLabel.setFont(smallFont);
            calculateButton.setFont(smallFont);
        }
        else
        {
            waitingLabel.setFont(labelFont.deriveFont(Font.BOLD, 1.3f * labelFont.getSize()));
        }

    }

    private void layoutComponents()
    {
        setLayout(new MigLayout("insets 2 5 5 5", "[grow]", "[][]"));
        add(waitingLabel, "growx");
        // The info text and the button share the second row.
        add(infoLabel, "newline, split");
        add(calculateButton);
    }

    private void applyObjectSet(SelectionStep step)
    {
        boolean showCalculateButton = !step.hasSizes() && owner.getHost().getHeapWalker().getCurrentSet().getSize() > 0;
        // The trailing ", " runs the description into the button on the same row, so a description
        // D shows as "D, " followed by the button. Without the button no comma is added.
        infoLabel.setText(step.getDescription() + (showCalculateButton ? ", " : ""));
        waitingLabel.setText(step.getTitle());
        calculateButton.setVisible(showCalculateButton);
    }

    public void setCalculateEnabled(boolean enabled)
    {
        calculateButton.setEnabled(enabled);
    }

}
