/*
 * Opaque panel holding one label that shows selection info text for a chart container. The label's
 * preferred height follows the owner's time axis. Its left and right border insets copy the
 * renderer's start and end margins so the text lines up with the corner cell.
 */
package com.zendeno.frontend.histogram;

import com.welneria.framework.gui.ComponentConfigurer;
import com.welneria.framework.gui.GuiUtils;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SelectionInfoBar extends JPanel
{
    private final CellContainer owner;
    private final JLabel label;

    public SelectionInfoBar(final CellContainer owner)
    {
        this.owner = owner;
        setLayout(new MigLayout("insets 0"));
        label = new JLabel()
        {
            @Override
            public Dimension getPreferredSize()
            {
                Dimension size = super.getPreferredSize();
                // Only the height is overridden; the width still comes from the label text.
                size.height = owner.getTimeAxis().getHeight();
                return size;
            }
        };
        setBackground(GuiUtils.getLazyTextColor());
        // The listener is registered through ComponentConfigurer with
        // SelectionInfoBar::updateBorder.
        ComponentConfigurer.addListenerAndNotify(this, SelectionInfoBar::updateBorder);
        add(label);
    }

    public CellContainer getOwner()
    {
        return owner;
    }

    public void setText(String text)
    {
        label.setText(text);
    }

    @Override
    public boolean isOpaque()
    {
        return true;
    }

    private void updateBorder()
    {
        // The assert expects the owner's renderer to exist whenever the border is updated.
        CellRendererBase renderer = owner.getRenderer();
        assert renderer != null;
        label.setBorder(GuiUtils.createEmptyBorder(0, renderer.getStartMargin(), 0, renderer.getEndMargin()));
    }
}
