/*
 * Builds a horizontal bar of six toggle buttons, one for each PanelAction that the
 * ScreenController supplies, and puts them in one ButtonGroup so at most one stays selected. The
 * constructor runs createButtons, layoutButtons and afterLayout in that order, because the layout
 * step reads the filled buttons array. Each button is an inner ToggleButton: it installs its own
 * ToggleButtonUI, takes its background colour from its model state, and ignores presses while the
 * owner reports busy.
 */
package com.zendeno.frontend.selection.panels;

import com.uikit.core.components.Buttons;
import com.zendeno.frontend.views.heap.selection.actions.PanelAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicToggleButtonUI;

public class ToggleBar extends JPanel
{
    private ScreenController owner;
    private JToggleButton objectsButton;
    private JToggleButton classesButton;
    private JToggleButton fieldsButton;
    private JToggleButton arraysButton;
    private JToggleButton threadsButton;
    private JToggleButton referrersButton;
    private ButtonGroup buttonGroup;
    /**
     * Holds the buttons in display order. Both selectButton and layoutButtons read this array, so
     * it must be filled before either of them runs.
     */
    private JToggleButton[] buttons;

    public ToggleBar(ScreenController owner)
    {
        this.owner = owner;

        createButtons();
        layoutButtons();
        afterLayout();
    }

    public void selectButton(PanelAction action)
    {
        // Buttons are matched by identity of their action, and if none matches, nothing changes.
        // Selecting one button deselects the others through the ButtonGroup.
        for (JToggleButton button : buttons)
            if (button.getAction() == action)
            {
                button.setSelected(true);
                break;
            }
    }

    public void setCompact(boolean compact)
    {
    }

    private void createButtons()
    {
        buttonGroup = new ButtonGroup();
        objectsButton = createToggleButton(owner.getObjectsAction());
        classesButton = createToggleButton(owner.getClassesAction());
        fieldsButton = createToggleButton(owner.getFieldsAction());
        arraysButton = createToggleButton(owner.getArraysAction());
        threadsButton = createToggleButton(owner.getThreadsAction());
        referrersButton = createToggleButton(owner.getReferrersAction());

        buttons =
            new JToggleButton[] {
                objectsButton, classesButton, fieldsButton, arraysButton, threadsButton,
                referrersButton
            };
    }

    private void layoutButtons()
    {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        Buttons.styleToggleButtons(buttons);
        for (JToggleButton button : buttons)
            add(button);

        // The trailing glue takes the spare width, so the buttons stay packed at the left.
        add(Box.createHorizontalGlue());
    }

    private class ToggleButton extends JToggleButton
    {
        private static final float HOVER_FACTOR = 0.85f;

        public ToggleButton(PanelAction action)
        {
            super(action);

            // The superclass setUI is called directly because this class overrides setUI as a
            // no-op. The JToggleButton constructor's own UI setup, and any later look-and-feel
            // update, go through that override and install nothing, so ToggleButtonUI stays in
            // place.
            super.setUI(new ToggleButtonUI());
            setRolloverEnabled(true);
            setIcon((Icon) action.getValue(Action.SMALL_ICON));
            // The model is replaced before createToggleButton adds the button to the ButtonGroup,
            // so the group attaches to this custom model rather than to the default one.
            setModel(
                new JToggleButton.ToggleButtonModel()
                {
                    public void setPressed(boolean b)
                    {
                        // ignore presses while the owner is busy
                        if (b)
                        {
                            if (owner.isBusy())
                                return;
                        }

                        // Releases always pass through, so a press that began before the owner
                        // became busy can still finish.
                        super.setPressed(b);
                    }
                });
        }

        public void setUI(ButtonUI ui)
        {
        }

        public Color getBackground()
        {
            Color result;

            ButtonModel model = getModel();
            // Selected takes priority over armed, and armed over rollover. For example, rolling
            // over a background of 200,200,200 gives 170,170,170 through darken.
            if (model.isSelected())
                result = Color.white;
            else if (model.isArmed())
                result = UIManager.getColor("List.selectionBackground");
            else if (model.isRollover())
                result = darken(super.getBackground());
            else
                result = super.getBackground();

            return result;
        }

        /**
         * Each channel is scaled by HOVER_FACTOR and truncated. Alpha is not carried over, so the
         * result is opaque.
         */
        public Color darken(Color c)
        {
            return new Color(
                Math.max((int) (c.getRed() * HOVER_FACTOR), 0),
                Math.max((int) (c.getGreen() * HOVER_FACTOR), 0),
                Math.max((int) (c.getBlue() * HOVER_FACTOR), 0));
        }
    }

    private static class ToggleButtonUI extends BasicToggleButtonUI
    {
        /**
         * Every button gets the same size whatever its text: 120 wide when compact buttons are in
         * use, 128 otherwise, and 35 high.
         */
        private static final Dimension PREFERRED_SIZE =
            new Dimension(com.uikit.core.util.Platform.useCompactButtons() ? 120 : 128, 35);

        public void installUI(JComponent comp)
        {
            super.installUI(comp);
            ToggleButton button = (ToggleButton) comp;
            button.setToolTipText(null);
            // A MarginBorder reads the button's margin each time it is asked, so the 5-pixel left
            // and right margins set later in createToggleButton still take effect.
            button.setBorder(new BasicBorders.MarginBorder());
        }

        protected void paintText(
            Graphics g, AbstractButton b, Rectangle textRect, String text)
        {
            FontMetrics fm = g.getFontMetrics();
            Color textColor;

            ButtonModel model = b.getModel();
            // Text on an armed, unselected button uses the list selection foreground, which
            // contrasts with the list selection background that getBackground returns in the same
            // state.
            if (model.isArmed() && !model.isSelected())
                textColor = UIManager.getColor("List.selectionForeground");
            else
                textColor = b.getForeground();

            g.setColor(textColor);
            g.drawString(
                text, textRect.x + getTextShiftOffset(),
                textRect.y + fm.getAscent() + getTextShiftOffset());
        }

        public Dimension getPreferredSize(JComponent comp)
        {
            return PREFERRED_SIZE;
        }
    }

    private JToggleButton createToggleButton(PanelAction action)
    {
        JToggleButton button = new ToggleButton(action);
        Insets margin = button.getMargin();
        margin.right = 5;
        margin.left = 5;
        button.setMargin(margin);
        buttonGroup.add(button);
        return button;
    }

    private void afterLayout()
    {
    }
}
