/*
 * A hidden, transparent panel that lays out the owner button's icon, styled title and optional
 * description, and serves as that button's icon: painting the icon paints the whole panel. On
 * rollover, the bright icon is swapped in just before painting. The icon size is the panel's own
 * size, which the button keeps equal to its bounds.
 */
package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.DetailLabel;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

class CommandLinkIconPanel extends JPanel implements Icon {

    JLabel titleLabel;
    private JLabel iconLabel;
    private DetailLabel descriptionComponent;
    final CommandLinkButton owner;

    CommandLinkIconPanel(CommandLinkButton owner) {
        super(false);
        this.owner = owner;
        setOpaque(false);
        setVisible(false);
        setLayout(new MigLayout("insets 7", "[][grow]",
                "12[]" + (owner.description != null ? "[]" : "")));

        String layer;
        // Icons shorter than 1.5 times the label font size are centred on the title row; taller
        // ones align to the top and span the description row. With a 12-point font, the cutoff is
        // 18 pixels.
        if (owner.icon.getIconHeight() < UIManager.getFont("Label.font").getSize() * 1.5f) {
            layer = "aligny center";
        } else {
            layer = "aligny top, spany";
        }
        iconLabel = new JLabel(owner.icon);
        add(iconLabel, layer);

        titleLabel = CommandLinkButton.applyLabelStyle(new JLabel(owner.text));
        add(titleLabel);

        if (owner.description != null) {
            descriptionComponent = new DetailLabel(owner.description);
            add(descriptionComponent, "newline, skip, gapleft 1");
        }
    }

    @Override public void paintIcon(Component c, Graphics g, int x, int y) {
        // The icon is chosen on every paint, so a later setCommandIcon still shows, though the
        // alignment stays as it was chosen at creation.
        Icon curIcon = owner.getModel().isRollover() ? owner.brightIcon : owner.icon;
        iconLabel.setIcon(curIcon);
        paint(g);
    }

    @Override public int getIconWidth() {
        return getWidth();
    }

    @Override public int getIconHeight() {
        return getHeight();
    }
}
