/*
 * Shows a left-aligned row of five view toggle buttons, one for each HeapView that the owning
 * container provides, all in one ButtonGroup so at most one is selected. selectAction selects the
 * button whose action is the same object as the one given. Each button uses a private UI that it
 * keeps even after look-and-feel changes. That UI paints the selected button white, a pressed one
 * in the list selection colours and a hovered one darkened, and fixes every button at 120 by 35.
 */
package com.zendeno.frontend.heapview;

import com.app.ui.ButtonUtils;
import com.zendeno.frontend.ui.heapwalker.heapview.action.HeapView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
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

public class ViewSwitcherPanel extends JPanel {

    private ViewContainerPanel owner;
    private JToggleButton summaryButton;
    private JToggleButton classesButton;
    private JToggleButton instancesButton;
    private JToggleButton referencesButton;
    private JToggleButton detailsButton;
    private ButtonGroup buttonGroup;
    private JToggleButton[] buttons;

    public ViewSwitcherPanel(ViewContainerPanel owner) {
        this.owner = owner;
        createButtons();
        layoutButtons();
        createListeners();
    }

    /**
     * Actions are matched by identity. If none matches, the selection stays as it is; otherwise
     * the ButtonGroup clears the previous selection.
     */
    public void selectAction(HeapView action) {
        for (JToggleButton button : buttons) {
            if (button.getAction() == action) {
                button.setSelected(true);
                break;
            }
        }
    }

    private void createButtons() {
        buttonGroup = new ButtonGroup();
        summaryButton = createToggle(owner.getExportItem());
        classesButton = createToggle(owner.getFilterItem());
        instancesButton = createToggle(owner.getSearchItem());
        referencesButton = createToggle(owner.getSortItem());
        detailsButton = createToggle(owner.getResetItem());
        // The array order is also the left-to-right display order and the order selectAction
        // searches.
        buttons = new JToggleButton[]{
                summaryButton,
                classesButton,
                instancesButton,
                referencesButton,
                detailsButton
        };
    }

    private void layoutButtons() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        ButtonUtils.spacedHorizontally(buttons);
        for (JToggleButton button : buttons) {
            add(button);
        }
        // Trailing glue keeps the buttons packed at the left.
        add(Box.createHorizontalGlue());
    }

    private void createListeners() {
    }

    private JToggleButton createToggle(HeapView action) {
        JToggleButton button = new ViewToggleButton(action);
        buttonGroup.add(button);
        return button;
    }

    public void setBusy(boolean busy) {
    }

    private static class ViewToggleButton extends JToggleButton {

        private static final float DARKEN_FACTOR = 0.85f;

        public ViewToggleButton(HeapView action) {
            super(action);
            // The JToggleButton constructor's own updateUI call reaches the no-op setUI below, so
            // the custom UI is installed here through super.setUI and later UI updates cannot
            // replace it.
            super.setUI(new ViewToggleButtonUI());
            setRolloverEnabled(true);
            setIcon((Icon)action.getValue(Action.SMALL_ICON));
        }

        public void setUI(ButtonUI ui) {
        }

        /**
         * Checked in priority order: selected gives white, pressed gives the list selection
         * background, hover gives the normal colour darkened, and otherwise the normal colour is
         * used.
         */
        public Color getBackground() {
            ButtonModel model = getModel();
            if (model.isSelected()) {
                return Color.white;
            }
            else if (model.isArmed()) {
                return UIManager.getColor("List.selectionBackground");
            }
            else if (model.isRollover()) {
                Color color = super.getBackground();
                return darken(color);
            }
            else {
                return super.getBackground();
            }
        }

        /**
         * Scales each RGB channel by 0.85 and truncates, for example 200 becomes 170.
         */
        public Color darken(Color color) {
            return new Color(Math.max((int)(color.getRed() * DARKEN_FACTOR), 0),
                    Math.max((int)(color.getGreen() * DARKEN_FACTOR), 0),
                    Math.max((int)(color.getBlue() * DARKEN_FACTOR), 0));
        }
    }

    private static class ViewToggleButtonUI extends BasicToggleButtonUI {

        private static final Dimension PREFERRED_SIZE = new Dimension(120, 35);

        /**
         * Clears the tooltip and replaces the look-and-feel border with a margin-only border.
         */
        public void installUI(JComponent c) {
            super.installUI(c);
            ViewToggleButton button = (ViewToggleButton)c;
            button.setToolTipText(null);
            button.setBorder(new BasicBorders.MarginBorder());
        }

        protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
            FontMetrics fm = g.getFontMetrics();
            Color color;
            ButtonModel model = b.getModel();
            // A pressed, unselected button uses the list selection foreground so its text
            // contrasts with the background that getBackground returns; every other state uses the
            // normal foreground.
            if (!model.isArmed() || model.isSelected()) {
                color = b.getForeground();
            }
            else {
                color = UIManager.getColor("List.selectionForeground");
            }
            g.setColor(color);
            g.drawString(text,
                    textRect.x + getTextShiftOffset(),
                    textRect.y + fm.getAscent() + getTextShiftOffset());
        }

        /**
         * Every button gets the same 120 by 35 size, whatever its text or icon.
         */
        public Dimension getPreferredSize(JComponent c) {
            return PREFERRED_SIZE;
        }
    }
}
