/*
 * Flat look-and-feel UI for command link buttons. It paints no border or background at rest, shows
 * a focus border while the button is focused or flagged, and fills the normal background only on
 * hover or press.
 */
package com.welneria.framework.gui.commandlink;

import com.formdev.flatlaf.ui.FlatButtonBorder;
import com.formdev.flatlaf.ui.FlatButtonUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.Border;

public class CommandLinkButtonUI extends FlatButtonUI
{
    /**
     * Only painting is overridden, so this border keeps FlatButtonBorder's insets and swapping
     * borders does not shift the content.
     */
    private static final Border emptyBorder = new FlatButtonBorder(){
        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
        {
        }
    };

    private static final Border focusBorder = new FlatButtonBorder();

    public CommandLinkButtonUI()
    {
        super(false);
    }

    @Override
    public void installUI(JComponent c)
    {
        super.installUI(c);
        CommandLinkButton b = (CommandLinkButton) c;
        b.setRolloverEnabled(true);
        b.setOpaque(false);
        b.setBorder(emptyBorder);
    }

    @Override
    public void paint(Graphics g, JComponent c)
    {
        Graphics2D g2 = (Graphics2D) g;
        CommandLinkButton b = (CommandLinkButton) c;
        // The border is chosen on every paint because focus and the flagged state can change
        // without the UI being reinstalled.
        b.setBorder(
                b.hasFocus() || b.isFlagged() ?
                        focusBorder :
                        emptyBorder
        );
        super.paint(g2, c);
    }

    @Override
    protected Color getBackground(JComponent c)
    {
        AbstractButton b = (AbstractButton) c;
        ButtonModel model = b.getModel();
        // Null otherwise, so the superclass has no color to fill the background with.
        return (model.isPressed() || model.isRollover()) ?
                super.getBackground(c) :
                null;
    }
}
