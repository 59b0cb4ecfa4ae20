/*
 * A button whose visible content is an inner panel used as its icon, holding an icon, an enlarged
 * colored title and an optional HTML description. BasicButtonUI paints that panel through the Icon
 * interface, and the panel swaps in the rollover icon while the button is hovered. The panel is
 * built lazily by the first reshape, getMinimumSize or getIcon call, and only then reads the
 * description and icon. Because of that, withIcon and withDescription must come before the button
 * is sized.
 */
package com.dialog.commandlink;

import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.jidesoft.icons.ColorFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.plaf.ButtonUI;

import net.miginfocom.swing.MigLayout;

public class Option extends JButton {
  private static final Color TITLE_COLOR = new Color(0x003399);
  private static final Icon LINK_ICON = SwingLafUtils.loadIcon("command_link_12.png");
  /**
   * Declared after LINK_ICON because static fields initialize in order and createDarkerIcon reads
   * LINK_ICON.
   */
  private static final Icon DARKER_ICON = createDarkerIcon();
  private static final float FONT_SCALE = 1.5f;

  private static Icon createDarkerIcon() {
    return new ImageIcon(ColorFilter.createDarkerImage(toBufferedImage(LINK_ICON), 40));
  }

  /**
   * Draws the icon into a transparent ARGB image of the same size so its alpha survives the color
   * filters. A zero-width or zero-height icon makes the BufferedImage constructor throw.
   */
  private static BufferedImage toBufferedImage(Icon icon) {
    BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = image.createGraphics();
    icon.paintIcon(null, graphics, 0, 0);
    graphics.dispose();
    
    return image;
  }

  /**
   * A 12-point font becomes 18 points; the same label is returned for chaining.
   */
  public static JLabel styleAsTitle(JLabel label) {
    Font font = label.getFont();
    label.setFont(font.deriveFont(font.getSize() * FONT_SCALE));
    label.setForeground(TITLE_COLOR);

    return label;
  }

  private Icon normalIcon;
  private Icon rolloverIcon;
  private String text;
  private String description;
  private boolean defaultOption;
  private Object value;
  private CommandLinkContent contentPanel;

  public Option(String buttonText) {
    this(buttonText, null);
  }
  
  public Option(Enum e) {
	this(e.toString(), e);
  }

  public Option(String buttonText, Object value) {
    this.text = buttonText;
    this.value = value;
    setName(buttonText);
    withIcon(null);
    // JButton's own construction goes through the overridden setUI, which does nothing, so this
    // super call is what installs the UI.
    super.setUI(new CommandLinkButtonUI());

    putClientProperty("migLayout.dynamicAspectRatio", Boolean.TRUE);
  }

  public String getTitle() {
    return text;
  }

  public String getDescription() {
    return description;
  }

  /**
   * A null icon selects the default link image, darkened by 40 for the normal state and left
   * unchanged for rollover. A custom icon keeps its own look and gets a copy brightened by 15 for
   * rollover.
   */
  public Option withIcon(Icon icon) {
    normalIcon = (icon == null ? DARKER_ICON : icon);
    rolloverIcon = (icon == null ? LINK_ICON : createRolloverIcon(normalIcon));
    return this;
  }

  public Option withDescription(String description) {
    this.description = description;
    return this;
  }

  public Option withDefault(boolean value) {
    defaultOption = value;
    return this;
  }

  public boolean isDefault() {
    return defaultOption;
  }
  
  public Option withValue(Object value) {
	this.value = value;
	return this;
  }
  
  public Object getValue() {
	return value;
  }

  private ImageIcon createRolloverIcon(Icon icon) {
    return new ImageIcon(ColorFilter.createBrighterImage(toBufferedImage(icon), 15));
  }

  /**
   * Overrides the UI so that we can use our own ButtonUI.
   */
  public void setUI(ButtonUI ui) {
    // we use our own.
  }

  /**
   * The content panel is sized to the new bounds before the super call, so the icon's reported
   * size matches the button.
   */
  @Override
  public void reshape(int x, int y, int w, int h) {
    ensureContentPanel();
    contentPanel.setSize(w, h);
    super.reshape(x, y, w, h);
  }

  /**
   * The panel is added as a child but stays invisible, so it is painted only as the button's icon
   * through paintIcon.
   */
  private void ensureContentPanel() {
    if (contentPanel != null)
      return;

    contentPanel = new CommandLinkContent();
    add(contentPanel);
    setIcon(contentPanel);
  }

  /**
   * @return the minimum size, with the width of the title label
   */
  public Dimension getMinimumSize() {
    ensureContentPanel();
    Dimension minimumSize = super.getMinimumSize();
    // Only the width is replaced; the height stays as the button computed it.
    minimumSize.width = contentPanel.titleLabel.getMinimumSize().width;
    return minimumSize;
  }

  public Icon getIcon() {
    ensureContentPanel();
    return super.getIcon();
  }

  public String toString() {
    return "CommandLinkButton{" +
        "text='" + text + '\'' +
        '}';
  }

  private class CommandLinkContent extends JPanel implements Icon {
    private JLabel titleLabel;
    private JLabel iconLabel;
    private HtmlPane descriptionLabel;

    private CommandLinkContent() {
      super(false);
      setOpaque(false);
      setVisible(false);
      setLayout(new MigLayout("insets 7", "[][grow]", "12[]" + (description != null ? "[]" : "")));

      String constraint;
      // With a 12-point label font the threshold is 18. A 16-pixel icon is centered beside the
      // title, while a 32-pixel icon sits at the top and spans the description row.
      if (normalIcon.getIconHeight() < UIManager.getFont("Label.font").getSize() * FONT_SCALE) {
        constraint = "aligny center";
      } else {
        constraint = "aligny top, spany";
      }
      iconLabel = new JLabel(normalIcon);
      add(iconLabel, constraint);

      titleLabel = styleAsTitle(new JLabel(text));
      add(titleLabel);
      if (description != null) {
        descriptionLabel = new HtmlPane(description);
        // Places the description on the next row under the title, skipping the icon column.
        add(descriptionLabel, "newline, skip, gapleft 1");
      }
    }

    /**
     * Rollover comes from the enclosing button's model. When CommandLinkButtonUI has translated g
     * for a pressed button, the whole panel shifts with it.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
      Icon icon;
      if (getModel().isRollover()) {
        icon = rolloverIcon;
      } else {
        icon = normalIcon;
      }
      iconLabel.setIcon(icon);

      paint(g);
    }

    public int getIconWidth() {
      return getWidth();
    }

    public int getIconHeight() {
      return getHeight();
    }
  }
}
