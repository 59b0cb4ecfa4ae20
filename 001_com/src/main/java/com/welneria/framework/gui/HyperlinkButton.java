/*
 * A borderless, transparent JButton that draws itself as a hyperlink. Its UI delegate keeps a
 * private LinkLabel that acts as a rubber stamp: before sizing or painting, the button's text,
 * icon and text position are copied onto that label, and the label does the measuring and drawing.
 * Visibility can follow the bound action's "visible" property. makeSmall sets a flag and
 * reinstalls the UI, and installDefaults reads that flag to shrink the label font.
 */
package com.welneria.framework.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class HyperlinkButton extends JButton {

    /**
     * Property name that, when fired by the bound action, shows or hides the button.
     */
    public static final String VISIBLE_PROPERTY = "visible";

    private static final String UI_CLASS_ID = "LinkButtonUI";
    /**
     * Read by BasicLinkButtonUI.installDefaults, so it only takes effect once the UI is
     * reinstalled.
     */
    private boolean small;

    /**
     * Creates a button with no set text or icon.
     */
    protected HyperlinkButton() {
        this(null, (Action)null);
    }

    /**
     * Creates a <code>HyperlinkButton</code> for an action.
     *
     * @param action the Action used to specify the new button
     */
    public HyperlinkButton(final Action action) {
        this(null, action);
    }

    /**
     * Creates a new <code>HyperlinkButton</code> object.
     *
     * @param text the text of the hyperlink.
     * @param l    the listener to execute when the link is clicked
     */
    public HyperlinkButton(final String text, final ActionListener l) {
        // The plain listener is wrapped in an action so that every constructor ends in the same
        // setup path; the action carries no name, so the text comes only from the text argument.
        this(text, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                l.actionPerformed(e);
            }
        });
    }

    /**
     * Creates a new <code>HyperlinkButton</code> object.
     *
     * @param text   text of the hyperlink.
     * @param action Action the button should run
     */
    public HyperlinkButton(final String text, final Action action) {
        super(action);
        // super(action) may already have taken a text from the action, so it is only replaced when
        // an explicit text is given.
        if (text != null) {
            setText(text);
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setBorderPainted(false);
        setContentAreaFilled(false);
        setRolloverEnabled(true);
        setOpaque(false);
    }

    /**
     * Update button from an action.
     *
     * @param action used to specify the new button
     */
    @Override
    public void setAction(Action action) {
        super.setAction(action);

        // Clear any icon taken from the action
        setIcon(null);

        // The listener is added to each action passed in, and it casts the new value to Boolean,
        // so the action must fire that property with Boolean values.
        if (action != null) {
            // Check VISIBLE property
            action.addPropertyChangeListener(e -> {
                if (e.getPropertyName().equals(VISIBLE_PROPERTY)) {
                    setVisible((Boolean) e.getNewValue());
                }
            });
        }
    }

    /**
     * Reinstalls the UI right away, because the smaller font is applied only in installDefaults;
     * calling it twice still shrinks by one point only, since each updateUI builds a new delegate
     * with a new label.
     */
    public HyperlinkButton makeSmall() {
        this.small = true;
        updateUI();
        return this;
    }

    /**
     * Always installs the link delegate, whatever look and feel is active, so the hyperlink
     * appearance survives look-and-feel switches.
     */
    @Override
    public void updateUI() {
        setUI(BasicLinkButtonUI.createUI(this));
    }

    @Override
    public String getUIClassID() {
        return UI_CLASS_ID;
    }

    private static class BasicLinkButtonUI extends BasicButtonUI {

        /**
         * Each button gets its own delegate from createUI, so this label is never shared between
         * buttons.
         */
        private LinkLabel label;

        public BasicLinkButtonUI() {
            label = new LinkLabel();
            label.setHyperlinkStyle(true);
            label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
        }

        public static ComponentUI createUI(JComponent c) {
            return new BasicLinkButtonUI();
        }

        @Override
        protected void installDefaults(AbstractButton pBtn) {
            super.installDefaults(pBtn);
            pBtn.setBorder(label.getBorder());

            // The font shrinks by one point from the label's current size, for example 12 to 11.
            if (((HyperlinkButton)pBtn).small) {
                Font font = label.getFont();
                label.setFont(font.deriveFont(font.getSize() - 1f));
            }
        }

        /**
         * Preferred size is the label's preferred size after the button's text, icon and text
         * position are copied onto it, so the button is laid out exactly as large as the drawn
         * link.
         */
        @Override
        public Dimension getPreferredSize(JComponent c) {
            HyperlinkButton button = (HyperlinkButton) c;
            label.setText(button.getText());
            label.setIcon(button.getIcon());
            label.setHorizontalTextPosition(button.getHorizontalTextPosition());
            return label.getPreferredSize();
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            HyperlinkButton button = (HyperlinkButton) c;
            // Called only to copy the current text, icon and text position onto the label before
            // it is sized to the whole button and painted.
            getPreferredSize(c);
            label.setSize(c.getSize());
            ButtonModel model = button.getModel();

            // The focus indicator is hidden while the mouse is held down on the link.
            boolean showFocus = button.isFocusPainted() && button.hasFocus() && !model.isArmed() && !model.isPressed();

            // When the button or its model is disabled, the foreground is left as it was; a
            // disabled button also never shows focus.
            if (button.isEnabled()) {
                if (model.isEnabled()) {
                    if (model.isPressed())
                        label.setForeground(LinkColors.PRESSED);
                    else
                        label.setForeground(LinkColors.NORMAL);
                }
                label.setFocusShown(showFocus);
            }
            else {
                label.setFocusShown(false);
            }
            label.paint(g);
        }
    }
}
