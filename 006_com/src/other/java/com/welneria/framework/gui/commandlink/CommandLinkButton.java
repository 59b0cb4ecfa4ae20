/*
 * A JButton that shows an icon, a title and an optional HTML description by using a
 * CommandLinkIconPanel as its own icon. The panel is created lazily on first layout, minimum-size
 * or icon request, and it reads the title and description only then, so those must be set
 * beforehand. The icon is read again on every paint. The button always uses CommandLinkButtonUI,
 * ignores other UIs, and carries an optional data object and a default-choice flag that the option
 * panel reads for Enter.
 */
package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.IconLoader;
import com.jidesoft.icons.ColorFilter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.plaf.ButtonUI;

/**
 * A command link button showing an icon, a title and an optional description.
 */
public class CommandLinkButton extends JButton {
    private static final Color LABEL_COLOR = new Color(0, 51, 153);
    private static final Icon ARROW_ICON = IconLoader.load("command_link_12.png");
    /**
     * Declared after ARROW_ICON because static fields initialise in order and createDarkIcon reads
     * ARROW_ICON.
     */
    private static final Icon DARK_ARROW_ICON = createDarkIcon();
    private static final float FONT_SCALE = 1.5f;

    Icon icon;
    Icon brightIcon;
    String text;
    String description;
    private boolean selected;
    private Object data;

    private CommandLinkIconPanel panel;

    private static Icon createDarkIcon() {
        return new ImageIcon(ColorFilter.createDarkerImage(toBufferedImage(ARROW_ICON), 40));
    }

    /**
     * Paints the icon onto a transparent ARGB image of the same size, with no component passed to
     * paintIcon.
     */
    private static BufferedImage toBufferedImage(Icon fromIcon) {
        BufferedImage img = new BufferedImage(fromIcon.getIconWidth(), fromIcon.getIconHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        fromIcon.paintIcon(null, g, 0, 0);
        g.dispose();
        return img;
    }

    /**
     * Scales the font by 1.5, so a 12-point label becomes 18-point, sets the fixed label color,
     * and returns the same label for inline use.
     */
    public static JLabel applyLabelStyle(JLabel toStyle) {
        Font f = toStyle.getFont();
        toStyle.setFont(f.deriveFont(f.getSize() * FONT_SCALE));
        toStyle.setForeground(LABEL_COLOR);
        return toStyle;
    }

    public CommandLinkButton(String text) {
        this(text, null);
    }

    /**
     * Uses the constant's toString as the title and the constant itself as the data.
     */
    public CommandLinkButton(Enum enumValue) {
        this(enumValue.toString(), enumValue);
    }

    public CommandLinkButton(String text, Object data) {
        this.text = text;
        this.data = data;
        setName(text);
        // Installs the default arrow icons so icon and brightIcon are never null.
        setCommandIcon((Icon)null);
        // super.setUI is needed because this class's setUI does nothing.
        super.setUI(new CommandLinkButtonUI());
        putClientProperty("migLayout.dynamicAspectRatio", Boolean.TRUE);
    }

    public String getCommandText() {
        return text;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Null selects the shared dark arrow, with the plain arrow shown on rollover; any other icon
     * is used as is, with a brightened copy shown on rollover.
     */
    public CommandLinkButton setCommandIcon(Icon icon) {
        this.icon = icon != null ? icon : DARK_ARROW_ICON;
        brightIcon = icon == null ? ARROW_ICON : createBrighterIcon(this.icon);
        return this;
    }

    public CommandLinkButton setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Marks this button as a default choice: when idle, the UI gives it the armed border, and
     * Enter reports it.
     */
    public CommandLinkButton setDefaultChoice(boolean selected) {
        this.selected = selected;
        return this;
    }

    public boolean isDefaultChoice() {
        return selected;
    }

    public CommandLinkButton setData(Object data) {
        this.data = data;
        return this;
    }

    public Object getData() {
        return data;
    }

    private ImageIcon createBrighterIcon(Icon darkIcon) {
        return new ImageIcon(ColorFilter.createBrighterImage(toBufferedImage(darkIcon), 15));
    }

    @Override public void setUI(ButtonUI ui) {
        // Ignore, we always use our own UI
    }

    /**
     * Creates the icon panel before the first layout and keeps it the size of the button, because
     * the panel reports its own size as the icon size.
     */
    @Override
    public void reshape(int x, int y, int w, int h) {
        ensurePanel();
        panel.setSize(w, h);
        super.reshape(x, y, w, h);
    }

    /**
     * Adds the panel as a child and makes it the button's icon, so the base UI paints it through
     * paintIcon.
     */
    private void ensurePanel() {
        if (panel == null) {
            panel = new CommandLinkIconPanel(this);
            add(panel);
            setIcon(panel);
        }
    }

    /**
     * The minimum width is only the title label's minimum width, with the icon and insets left
     * out; the height keeps the base value.
     */
    @Override public Dimension getMinimumSize() {
        ensurePanel();
        Dimension d = super.getMinimumSize();
        d.width = panel.titleLabel.getMinimumSize().width;
        return d;
    }

    /**
     * Creates the panel first, so the base UI gets it even before the first layout.
     */
    @Override
    public Icon getIcon() {
        ensurePanel();
        return super.getIcon();
    }

    @Override
    public String toString() {
        return "CommandLinkButton{" +
                "text='" + text + '\'' +
                '}';
    }
}
