package com.app.ui;


import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.IndexColorModel;
import java.awt.image.RGBImageFilter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Assortment of static button utility functions.
 */
public class ButtonUtils
{
  // Gap configurations
  public static final int GLUE_NONE = 0;
  /**
   * The constants are bit flags: GLUE_BOTH is GLUE_LEADING | GLUE_TRAILING (1 | 2 = 3), and
   * addWithGlue tests each bit.
   */
  public static final int GLUE_LEADING = 1;
  public static final int GLUE_TRAILING = 2;
  public static final int GLUE_BOTH = 3;

  public static final String EQUALIZE_PROPERTY = "buttonEqualize";
  public static final String ORIGINAL_ICON_PROPERTY = "originalIcon";

  /**
   * Zero-sized gaps: the rigid areas add a component before each button but no space.
   */
  private static final Dimension HORIZONTAL_GAP = new Dimension(0, 0);
  private static final Dimension VERTICAL_GAP = new Dimension(0, 0);

  /*
   * Increases the brightness of an image icon.
   */
  private static final RGBImageFilter BRIGHTEN_FILTER =
    new ColorTintFilter(1.0f, 1.0f, 1.3f);

  /*
   * Decreases the saturation and brightness of an image icon.
   */
  private static final RGBImageFilter DIM_FILTER =
    new ColorTintFilter(1.0f, 0.8f, 0.8f);

  /*
   * Used for buttons containing no text, which should match the text height for
   * other components.
   */
  private static final Dimension DEFAULT_BUTTON_SIZE = new JTextField().getPreferredSize();

  /**
   * Keyed by the original icon object, so buttons that share one icon share one set of derived
   * images. The cache is never cleared, and access is guarded by the synchronized applyAlloyIcons.
   */
  private static Map<Icon, ButtonIconSet> iconSetCache = new HashMap<Icon, ButtonIconSet>();

  /**
   * The Alloy look and feel draws its own button icons, so the derived icons are skipped when it
   * is installed.
   */
  private static String ALLOY_LAF_CLASS = "com.incors.plaf.alloy.AlloyLookAndFeel";
  private static boolean alloyEnabled = false;

  /**
   * This class is not designed to be instantiated.
   */
  private ButtonUtils()
  {
  }

  /**
   * Returns a <code>JButton</code> labeled with an ellipsis, used for opening
   * a file chooser.
   */
  public static JButton createEllipsisButton()
  {
    JButton button = new JButton("...");
    if (LookAndFeelUtils.isAqua())
    {
      button.putClientProperty("JButton.buttonType", "toolbar");
    }

    /*
     * The vertical preferredSize is set to match the height of a text field.
     */
    Dimension size = button.getPreferredSize();
    // Only the height is forced; the width keeps the preferred width of the "..." label.
    size.height = DEFAULT_BUTTON_SIZE.height;
    button.setPreferredSize(size);

    // Also fixes the minimum and maximum size, so layouts do not stretch the button.
    lockSize(button);

    return button;
  }

  /**
   * Returns <code>true</code> if buttons will be given the Alloy icon style.
   */
  public static boolean isAlloyEnabled()
  {
    return alloyEnabled;
  }

  /**
   * Turns on the Alloy UI style for buttons.
   */
  public static void setAlloyEnabled(boolean enabled)
  {
    alloyEnabled = enabled;
  }

  /**
   * Adds the Alloy icon set (normal, pressed, and disabled) to the button.
   * <p>
   * Nothing is done unless the style is enabled, the Alloy look and feel is not
   * installed and the button's icon is an instance of {@link HtmlImageIcon}.
   */
  public static synchronized void applyAlloyIcons(AbstractButton button)
  {
    if (!alloyEnabled
      || UIManager.getLookAndFeel().getClass().getName().equals(ALLOY_LAF_CLASS))
    {
      return;
    }

    Icon originalIcon = button.getIcon();
    // Derived images need the underlying ImageIcon that only HtmlImageIcon exposes.
    if ((originalIcon == null) || !(originalIcon instanceof HtmlImageIcon))
    {
      return;
    }
    // Saves the original icon before it is replaced, so it can be restored later; this also runs
    // when the cache already holds the set.
    button.putClientProperty(ORIGINAL_ICON_PROPERTY, originalIcon);

    // On a repeat call for the same button, its icon is the already-dimmed ImageIcon, so the
    // instanceof check above returns early and no new set is made.
    ButtonIconSet icons = iconSetCache.get(originalIcon);
    Icon normalIcon, pressedIcon, disabledIcon;

    if (icons == null)
    {
      icons = new ButtonIconSet();
      // Pressed and rollover share the brightened image, so hover and press look the same.
      pressedIcon = new ImageIcon(
          button.createImage(new FilteredImageSource(
            ((HtmlImageIcon) originalIcon).loadImageIcon().getImage().getSource(),
            BRIGHTEN_FILTER)));
      disabledIcon = new ImageIcon(
          GrayFilter.createDisabledImage(
            ((HtmlImageIcon) originalIcon).loadImageIcon().getImage()));
      normalIcon = new ImageIcon(
          button.createImage(new FilteredImageSource(
            ((HtmlImageIcon) originalIcon).loadImageIcon().getImage().getSource(),
            DIM_FILTER)));

      ButtonIconSet.setPressedIcon(icons, pressedIcon);
      ButtonIconSet.setNormalIcon(icons, normalIcon);
      ButtonIconSet.setDisabledIcon(icons, disabledIcon);
      iconSetCache.put(originalIcon, icons);
    }
    else
    {
      pressedIcon = ButtonIconSet.getPressedIcon(icons);
      normalIcon = ButtonIconSet.getNormalIcon(icons);
      disabledIcon = ButtonIconSet.getDisabledIcon(icons);
    }

    button.setIcon(normalIcon);
    button.setPressedIcon(pressedIcon);
    button.setDisabledIcon(disabledIcon);
    // Rollover reuses the pressed icon; no separate image is derived for it.
    button.setRolloverIcon(pressedIcon);
  }

  /**
   * Returns a horizontal box layout with the buttons separated by
   * fixed gaps.  All the buttons will be made the width of the widest
   * button, unless the buttons are set to not be equalized.
   * <p>
   * The order of the buttons in the layout will be the same order
   * in which they occur in the input array.
   *
   * @param buttons the components to lay out; <code>null</code> elements
   *   are skipped.  Widths are equalized for all instances of
   *   <code>javax.swing.JButton</code>.
   * @param glueConfig selects the placement of horizontal
   *   glue in the horizontal box.  Choices are any of the
   *   constants GLUE_xxx defined in this class.
   */
  public static Box horizontalBox(Component[] buttons, int glueConfig)
  {
    Box box = Box.createHorizontalBox();
    addWithGlue(
      box,
      spacedHorizontally(buttons),
      Box.createHorizontalGlue(),
      glueConfig);
    return box;
  }

  /**
   * Returns a vertical box layout with the buttons separated by
   * fixed gaps.  All the buttons will be made the width of the widest
   * button, unless the buttons are set to not be equalized.
   * <p>
   * The order of the buttons in the layout will be the same order
   * in which they occur in the input array.
   *
   * @param buttons the components to lay out; <code>null</code> elements
   *   are skipped.  Widths are equalized for all instances of
   *   <code>javax.swing.JButton</code>.
   * @param glueConfig selects the placement of vertical
   *   glue in the vertical box.  Choices are any of the
   *   constants GLUE_xxx defined in this class.
   */
  public static Box verticalBox(Component[] buttons, int glueConfig)
  {
    Box box = Box.createVerticalBox();
    addWithGlue(
      box,
      spacedVertically(buttons),
      Box.createVerticalGlue(),
      glueConfig);
    return box;
  }

  /*
   * Adds a series of buttons to the box with glue at one or both ends depending
   * on the input parameter.  Null elements are skipped.
   *
   * @param box must be a horizontal or vertical box
   * @param buttons the components to add
   * @param glue the glue component
   * @param glueConfig is any of the constants GLUE_xxx defined
   *   in this class.
   */
  private static void addWithGlue(
    Box box,
    Component[] buttons,
    Component glue,
    int glueConfig)
  {
    // GLUE_BOTH adds the same glue instance twice; Container.add removes a child before re-adding
    // it, so only the trailing glue remains.
    if ((glueConfig & GLUE_LEADING) != 0)
    {
      box.add(glue);
    }

    // The array comes from equalizeButtonWidths, which may reuse the caller's array and leave
    // trailing null elements, so the null check is needed here.
    for (Component button : buttons)
    {
      if (button != null)
      {
        box.add(button);
      }
    }

    if ((glueConfig & GLUE_TRAILING) != 0)
    {
      box.add(glue);
    }
  }

  /**
   * Returns an array of buttons to use in <code>javax.swing.Box</code> for a
   * vertically-spaced series of buttons.  All buttons will have a uniform width
   * to match the widest button in the input set.  A rigid area
   * is placed before each <code>javax.swing.JButton</code>.
   *
   * @param buttons the components to space
   */
  public static Component[] spacedVertically(Component[] buttons)
  {
    // The same gap instance is reused before every button, and one component can have only one
    // parent, so only the last gap stays in the box.
    return equalizeButtonWidths(buttons, Box.createRigidArea(VERTICAL_GAP));
  }

  /**
   * Returns an array of buttons to use in <code>javax.swing.Box</code> for
   * horizontally-spaced series of buttons.  All buttons will have a uniform width
   * to match the widest button in the input set.  A rigid area
   * is placed before each <code>javax.swing.JButton</code>.
   *
   * @param buttons the components to space
   */
  public static Component[] spacedHorizontally(Component[] buttons)
  {
    return equalizeButtonWidths(buttons, Box.createRigidArea(HORIZONTAL_GAP));
  }

  /*
   * Sets the preferred, minimum and maximum width of every equalized JButton
   * to the width of the widest one, so buttons with different labels have a
   * uniform size.
   *
   * @return an array with the gap placed before each JButton, filled into the
   *   input array if it is large enough
   */
  private static Component[] equalizeButtonWidths(
    Component[] buttons,
    Component gap)
  {
    List newButtons = new LinkedList();
    List<JButton> jButtons = new LinkedList<JButton>();
    int width = 0;
    for (Component button1 : buttons)
    {
      if (button1 instanceof JButton)
      {
        JButton button = (JButton) button1;
        // Clears the preferred size of labeled buttons so their natural width is measured;
        // icon-only buttons keep any fixed size.
        if ((button.getText() != null) && (button.getText().length() != 0))
        {
          button.setPreferredSize(null);
        }

        /*
         * A client property can disable the equalization for a button.
         */
        Boolean equalizeProperty = (Boolean) button.getClientProperty(EQUALIZE_PROPERTY);
        // A missing property means equalize; only an explicit Boolean.FALSE opts out. Such a
        // button still gets a gap before it.
        if ((equalizeProperty == null) || equalizeProperty.booleanValue())
        {
          // Example: preferred widths 60, 85 and 72 give every equalized button a width of 85.
          width = Math.max(width, button.getPreferredSize().width);
          jButtons.add(button);
        }
        newButtons.add(gap);
      }
      newButtons.add(button1);
    }

    for (JButton button : jButtons)
    {
      Dimension size = button.getPreferredSize();
      // Only the width is changed; each button keeps its own preferred height.
      size.width = width;
      button.setPreferredSize(size);
      button.setMinimumSize(size);
      button.setMaximumSize(size);
    }

    // toArray fills the caller's array when it is large enough and puts a null after the last
    // element. Since each JButton adds a gap, that only happens when there are no JButtons, and
    // then nothing changes.
    return (Component[]) newButtons.toArray(buttons);
  }

  /**
   * Sets the size, preferredSize, minimumSize, and maximumSize to the current
   * preferred size.
   */
  public static void lockSize(JComponent comp)
  {
    Dimension size = comp.getPreferredSize();
    // Sets the size first, so a component that is not in a layout still gets this size.
    comp.setSize(size);
    comp.setMinimumSize(size);
    comp.setMaximumSize(size);
    comp.setPreferredSize(size);
  }

  public static JButton whiteBackground(final JButton button)
  {
    if (LookAndFeelUtils.isWindows()
      || LookAndFeelUtils.isAqua())
    {
      button.setBackground(Color.WHITE);
    }
    return button;
  }

  /*
   * Stores the icon variants used for the normal, pressed and disabled
   * states of a button.
   */
  private static class ButtonIconSet
  {
    private Icon pressedIcon;
    private Icon normalIcon;
    private Icon disabledIcon;

    static Icon setPressedIcon(ButtonIconSet set, Icon icon)
    {
      // The setters return the value they assign.
      return set.pressedIcon = icon;
    }

    static Icon setNormalIcon(ButtonIconSet set, Icon icon)
    {
      return set.normalIcon = icon;
    }

    static Icon setDisabledIcon(ButtonIconSet set, Icon icon)
    {
      return set.disabledIcon = icon;
    }

    static Icon getPressedIcon(ButtonIconSet set)
    {
      return set.pressedIcon;
    }

    static Icon getNormalIcon(ButtonIconSet set)
    {
      return set.normalIcon;
    }

    static Icon getDisabledIcon(ButtonIconSet set)
    {
      return set.disabledIcon;
    }
  }

  /**
   * Modulates images through simple scaling of hue, saturation and
   * brightness.
   */
  private static class ColorTintFilter extends RGBImageFilter
  {
    private float[] hsbBuffer = new float[3];
    private ColorModel colorModel;
    private float hueFactor;
    private float saturationFactor;
    private float brightnessFactor;

    private ColorTintFilter(
      float hueFactor,
      float saturationFactor,
      float brightnessFactor)
    {
      this.hueFactor = hueFactor;
      this.saturationFactor = saturationFactor;
      this.brightnessFactor = brightnessFactor;
      // Index color model images are filtered through the palette only, by filterIndexColorModel,
      // not pixel by pixel.
      this.canFilterIndexColorModel = true;
    }

    /**
     * Remembers the color model so its transparency can be checked in
     * <code>filterRGB</code>.
     */
    public void setColorModel(ColorModel model)
    {
      super.setColorModel(model);
      colorModel = model;
    }

    public int filterRGB(int x, int y, int rgb)
    {
      // Compares the model's transparency mode (OPAQUE, BITMASK or TRANSLUCENT, which are 1 to 3)
      // with the pixel value, not with the pixel's alpha.
      if ((colorModel != null) && (colorModel.getTransparency() == rgb))
      {
        // Don't modify a transparent pixel.
        return rgb;
      }

      // Get a color, convert it to some HSB values
      Color c = new Color(rgb);
      Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsbBuffer);

      // Each factor is clamped to 1.0. Example: brightness 0.8 times 1.3 gives 1.04, stored as
      // 1.0.
      hsbBuffer[0] = Math.min(1.0f, hueFactor * hsbBuffer[0]);
      hsbBuffer[1] = Math.min(1.0f, saturationFactor * hsbBuffer[1]);
      hsbBuffer[2] = Math.min(1.0f, brightnessFactor * hsbBuffer[2]);
      return Color.HSBtoRGB(hsbBuffer[0], hsbBuffer[1], hsbBuffer[2]);
    }

    /**
     * Filters every entry of the color map and keeps the transparent pixel.
     */
    public IndexColorModel filterIndexColorModel(IndexColorModel model)
    {
      int mapSize = model.getMapSize();

      byte[] red = new byte[mapSize];
      byte[] green = new byte[mapSize];
      byte[] blue = new byte[mapSize];

      model.getReds(red);
      model.getGreens(green);
      model.getBlues(blue);
      int transparentPixel = model.getTransparentPixel();

      int rgb;
      for (int i = 0; i < mapSize; i++)
      {
        // Coordinates of -1 mark a palette entry rather than a pixel; filterRGB ignores them.
        rgb = filterRGB(-1, -1, model.getRGB(i));
        // The casts keep the low eight bits of each channel, dropping the alpha byte.
        red[i] = (byte) (rgb >> 16);
        green[i] = (byte) (rgb >> 8);
        blue[i] = (byte) (rgb >> 0);
      }
      // Palette alpha is not passed on, so only the transparent pixel index stays transparent.
      IndexColorModel dyingIcon = new IndexColorModel(
        model.getPixelSize(),
        mapSize,
        red,
        green,
        blue,
        transparentPixel);

      return dyingIcon;
    }
  }
}
