/*
 * Swing button that shows a command link: an icon, a large title and an optional HTML description,
 * laid out by MigLayout inside a hidden ButtonContentPanel. That panel also serves as the button's
 * Icon. The fixed CommandLinkButtonUI paints the whole content by drawing that icon, and reshape
 * keeps the panel the same size as the button. The panel is created lazily on the first reshape,
 * minimum size query or getIcon call, and it reads the command text, description and icon at that
 * moment. So withDescription must be called before the button is first laid out.
 */
package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.IconLoader;
import com.install4j.runtime.util.WindowsLafHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.ButtonUI;

import net.miginfocom.swing.MigLayout;

public class CommandLinkButton extends JButton {

	/**
	 * Used whenever withIcon receives null, including the call from the constructor.
	 */
	private static final Icon DEFAULT_ICON = IconLoader.getIcon("command_link_12.png");
    private static final Color LABEL_COLOR = new Color(0, 51, 153);
    private static final float FONT_SCALE = 1.5f;

    /**
     * Gives a title label the large, blue command link style; a 12 point font becomes 18 point.
     */
    public static JLabel applyLabelStyle(JLabel toStyle) {
        Font f = toStyle.getFont();
        toStyle.setFont(f.deriveFont(f.getSize() * FONT_SCALE));
        toStyle.setForeground(LABEL_COLOR);
        return toStyle;
    }
	
	private static BufferedImage toBufferedImage(Icon icon) {
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        icon.paintIcon(null, g, 0,0);
        g.dispose();
        return image;
    }

    private Icon icon;

    private String commandText;

    private String description;

    private boolean recommended;

    private Object data;

    private ButtonContentPanel contentPanel;

    public CommandLinkButton(String command) {
        this(command, null);
    }
    
    /**
     * For an enum, the displayed text comes from toString, while the component name becomes the
     * constant's name(), overwriting the name set by the delegated constructor.
     */
    public CommandLinkButton(Enum command) {
        this(command.toString(), command);
        setName(command.name());
    }

    public CommandLinkButton(String commandText, Object data) {
        this.commandText = commandText;
        this.data = data;
        setName(commandText);
        // withIcon(null) installs DEFAULT_ICON, so icon is never null when the content panel
        // measures it.
        withIcon(null);
        // Calls the superclass setter directly because the override below ignores every UI change,
        // which keeps this UI in place even when the look and feel is updated.
        super.setUI(new CommandLinkButtonUI());
        putClientProperty("migLayout.dynamicAspectRatio", Boolean.TRUE);
    }

    public String getCommandText() {
        return commandText;
    }

    public String getDescription() {
        return description;
    }

    public CommandLinkButton withIcon(Icon icon) {
        this.icon = icon == null ? DEFAULT_ICON : icon;
        return this;
    }

    public CommandLinkButton withDescription(String description) {
        this.description = description;
        return this;
    }

    public CommandLinkButton withRecommended(boolean recommended) {
        this.recommended = recommended;
        return this;
    }

    public boolean isRecommended() {
        return recommended;
    }

    /**
     * Alias for withRecommended; the recommended flag selects the highlighted border in
     * CommandLinkButtonUI and the button that Enter reports in CommandLinkPanel.
     */
    public CommandLinkButton setDefaultChoice(boolean recommended) {
        return withRecommended(recommended);
    }

    public boolean isDefaultChoice() {
        return recommended;
    }


    /**
     * Only changes the component name; the visible title stays the command text.
     */
    public CommandLinkButton withTitle(String title) {
        setName(title);
    	return this;
    }

    public CommandLinkButton withData(Object data) {
        this.data = data;
        return this;
    }

    public Object getData() {
        return data;
    }

    @Override
    public void setUI(ButtonUI ui) {
        // don't allow changes
    }

    @Override
    public void reshape(int x, int y, int w, int h) {
        ensureContentPanel();
        // Sizing the content panel first makes getIconWidth and getIconHeight report the button's
        // new size, so the UI lays the content out across the whole button.
        contentPanel.setSize(w, h);
        super.reshape(x, y, w, h);
    }

    private void ensureContentPanel() {
        if (contentPanel == null) {
            contentPanel = new ButtonContentPanel();
            add(contentPanel);
            setIcon(contentPanel);
        }
    }

    @Override
    public Dimension getMinimumSize() {
        ensureContentPanel();
        Dimension size = super.getMinimumSize();
        // Height comes from the superclass, but width shrinks to the title's minimum width, so a
        // long description does not force the button wider.
        size.width = contentPanel.titleLabel.getMinimumSize().width;
        return size;
    }

    @Override
    public Icon getIcon() {
        ensureContentPanel();
        return super.getIcon();
    }

    private class ButtonContentPanel extends JPanel implements Icon {

        private JLabel titleLabel;

        private JLabel iconLabel;

        private HtmlTextPane descriptionPane;

        private ButtonContentPanel() {
            // Not double buffered and invisible: the panel is never painted as a child, only
            // through paintIcon onto the button's graphics.
            super(false);
            setOpaque(false);
            setVisible(false);
            // Leaves a top gap of 12 before the title row; a second row exists only when a
            // description was set when the panel was created.
            setLayout(new MigLayout("insets 7", "[]unrel[grow]", "12[]" + (description != null ? "[]" : "")));
            titleLabel = WindowsLafHelper.makeWindowsTitleLabel(new JLabel(commandText));
            String iconConstraints;
            // Small icons are centered beside the title, while taller ones align to the top and
            // span both rows. For example, a 12 pixel icon next to a 16 point title font gets
            // "aligny center, gaptop 3".
            if (icon.getIconHeight() < titleLabel.getFont().getSize()) {
                iconConstraints = "aligny center, gaptop 3";
            } else {
                iconConstraints = "aligny top, spany";
            }
            iconLabel = new JLabel(icon);
            add(iconLabel, iconConstraints);
            add(titleLabel);
            if (description != null) {
                descriptionPane = new DescriptionPane(description);
                add(descriptionPane, "newline, skip, gapleft 1");
            }
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Sets the label's icon again on each paint, so an icon changed with withIcon after
            // creation still shows.
            iconLabel.setIcon(icon);
            paint(g);
        }

        @Override
        public int getIconWidth() {
            return getWidth();
        }

        @Override
        public int getIconHeight() {
            return getHeight();
        }
    }

    @Override
    public String toString() {
        return "CommandLinkButton{" + "text='" + commandText + '\'' + '}';
    }

}
