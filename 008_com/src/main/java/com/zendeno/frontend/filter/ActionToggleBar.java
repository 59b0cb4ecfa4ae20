/*
 * Builds a horizontal strip of mutually exclusive toggle buttons, one per Action supplied by a
 * subclass, with the first button selected at the start. A subclass calls initialize() once its
 * getActions() can answer, which runs createButtons, layoutButtons and afterLayout in that order,
 * since layout reads the button list that creation fills. Each button uses a fixed custom UI and a
 * model that asks the owning bar through isPressAllowed() before it accepts a press. Colours come
 * from the model state: selected buttons paint white, and armed ones use the list selection
 * colours for both background and text.
 */
package com.zendeno.frontend.filter;

import com.sylanex.widgets.ComponentBoxes;
import com.shared.framework.platform.Flags;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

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

public abstract class ActionToggleBar<T extends Action> extends JPanel {
    /**
     * Action value key whose String, when present, becomes the button's component name (not its
     * visible label).
     */
    public static final String BUTTON_TEXT_KEY = "buttonText";
    /**
     * Grouping keeps at most one button selected, so selecting one deselects the rest.
     */
    private ButtonGroup buttonGroup;
    /**
     * Same order as getActions(); null until createButtons runs, so selectAction and layoutButtons
     * need initialize() first.
     */
    private List<JToggleButton> buttons;

    protected ActionToggleBar() {
    }

    protected abstract List<T> getActions();

    protected abstract boolean isPressAllowed();

    protected void initialize() {
        createButtons();
        layoutButtons();
        afterLayout();
    }

    /**
     * Matches by identity (==), not equals; an action that has no button leaves the selection
     * unchanged.
     */
    public void selectAction(T action) {
        for (JToggleButton button : buttons) {
            if (button.getAction() == action) {
                button.setSelected(true);
                break;
            }
        }
    }

    protected void createButtons() {
        buttonGroup = new ButtonGroup();
        List<T> actionList = getActions();
        buttons = new ArrayList<JToggleButton>(actionList.size());

        for (T action : actionList) {
            JToggleButton button = createButton(action);
            // Only the first button created is preselected; because this happens before the group
            // add, the group adopts it as its current selection.
            if (buttons.isEmpty()) {
                button.setSelected(true);
            }
            buttons.add(button);
        }
    }

    protected void layoutButtons() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // All buttons go through ComponentBoxes.equalizeSizes before they are added.
        ComponentBoxes.equalizeSizes(buttons.toArray(new Component[buttons.size()]));

        for (JToggleButton button : buttons) {
            add(button);
        }
        // Trailing glue takes up any extra width in the X_AXIS BoxLayout, so the buttons stay
        // packed at the left.
        add(Box.createHorizontalGlue());
    }

    /**
     * Empty hook run last by initialize(), after the buttons are laid out.
     */
    protected void afterLayout() {
    }

    private JToggleButton createButton(T action) {
        JToggleButton button = new ToggleButton(action, this);
        String text = (String) action.getValue(BUTTON_TEXT_KEY);
        if (text != null) {
            button.setName(text);
        }
        // Only the left and right margins change (5 px each); top and bottom keep the
        // look-and-feel values.
        Insets margin = button.getMargin();
        margin.right = 5;
        margin.left = 5;
        button.setMargin(margin);
        // Must follow construction: ButtonGroup.add registers the button's current model, which is
        // the custom model that ToggleButton installs.
        buttonGroup.add(button);
        return button;
    }

    /**
     * Toggle button with a fixed UI, a state-dependent background and a press guard that defers to
     * the owning bar.
     */
    private static class ToggleButton extends JToggleButton {
        private static final float DARKEN_FACTOR = 0.85f;

        public ToggleButton(Action action, ActionToggleBar owner) {
            super(action);
            // super.setUI goes straight to the base class, because this class's own setUI override
            // discards every call.
            super.setUI(new ToggleButtonUI());

            setRolloverEnabled(true);
            setIcon((Icon) action.getValue(Action.SMALL_ICON));

            // Blocking setPressed(true) keeps the button from ever entering the pressed state, so
            // for Swing's toggle model a later release neither flips the selection nor fires the
            // action. Releases (false) always pass through.
            setModel(new ToggleButtonModel() {
                @Override
                public void setPressed(boolean b) {
                    if (b && !owner.isPressAllowed()) {
                        return;
                    }
                    super.setPressed(b);
                }
            });
        }

        @Override
        public void setUI(ButtonUI ui) {
            // Disallow change
        }

        @Override
        public Color getBackground() {
            ButtonModel model = getModel();
            Color background;
            if (model.isSelected()) {
                background = Color.WHITE;
            } else if (model.isArmed()) {
                background = UIManager.getColor("List.selectionBackground");
            } else if (model.isRollover()) {
                background = darken(super.getBackground());
            } else {
                background = super.getBackground();
            }
            return background;
        }

        /**
         * Scales each channel by 0.85 and truncates, e.g. (200, 200, 200) becomes (170, 170, 170);
         * alpha is not carried over.
         */
        public Color darken(Color background) {
            return new Color(Math.max((int) (background.getRed() * DARKEN_FACTOR), 0),
                    Math.max((int) (background.getGreen() * DARKEN_FACTOR), 0),
                    Math.max((int) (background.getBlue() * DARKEN_FACTOR), 0));
        }
    }

    private static class ToggleButtonUI extends BasicToggleButtonUI {
        /**
         * The shared preferred size is 128x35, or 120x35 when Flags.isCompact() is true, and every
         * button reports it.
         */
        private static final Dimension PREFERRED_SIZE = new Dimension(!Flags.isCompact() ? 128 : 120, 35);

        @Override
        public void installUI(JComponent c) {
            super.installUI(c);
            ToggleButton button = (ToggleButton) c;
            // Clears the tooltip that the Action may have set, and swaps the border for one that
            // only reserves the button margin.
            button.setToolTipText(null);
            button.setBorder(new BasicBorders.MarginBorder());
        }

        @Override
        protected void paintText(Graphics g,
                                 AbstractButton b,
                                 Rectangle textRect,
                                 String text) {
            FontMetrics fm = g.getFontMetrics();
            ButtonModel model = b.getModel();
            Color foreground;
            // An armed but unselected button gets the list selection foreground, to contrast with
            // the list selection background that getBackground picks in the same state.
            if (model.isArmed() && !model.isSelected()) {
                foreground = UIManager.getColor("List.selectionForeground");
            } else {
                foreground = b.getForeground();
            }
            g.setColor(foreground);
            // Draws at the baseline (top plus ascent), shifted by the UI's text shift offset,
            // which the basic UI applies while the button is pressed.
            g.drawString(text, textRect.x + getTextShiftOffset(),
                    textRect.y + fm.getAscent() + getTextShiftOffset());
        }

        @Override
        public Dimension getPreferredSize(JComponent c) {
            return PREFERRED_SIZE;
        }
    }
}
