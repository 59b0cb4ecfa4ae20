/*
 * Shows a StyledLabel in a horizontally scrolling SortIcons pane, optionally followed by link
 * buttons on the right. Text is set as StyledLabelBuilder markup or as plain text, and each change
 * revalidates. Bordered panels get a 2-pixel label margin and a theme border, while unbordered
 * ones pin their minimum size to one line of text.
 */
package com.welneria.framework.gui;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;

import net.miginfocom.swing.MigLayout;

public class LinkLabelPanel extends JPanel {
  private static final Border emptyBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
  private static final Rectangle emptyRect = new Rectangle(0, 0, 0, 0);

  private StyledLabel label;
  private SortIcons scrollPane;

  /**
   * Builds a bordered panel whose label shows the icon, followed by one link button with the given
   * text, component name and listener.
   */
  public static LinkLabelPanel createLinkPanel(Icon icon, String txt, String name, ActionListener listener) {
    LinkLabelPanel panel = new LinkLabelPanel();
    panel.getLabel().setIcon(icon);

    HyperlinkButton button = new HyperlinkButton(txt, listener);
    button.setName(name);
    panel.addLinkButton(button);

    return panel;
  }

  public LinkLabelPanel() {
    this(true);
  }

  public LinkLabelPanel(boolean bordered) {

    setOpaque(false);

    label = new StyledLabel();
    label.setText(" ");
    if (bordered) {
      label.setBorder(emptyBorder);
    }
    label.setOpaque(false);

    scrollPane = new SortIcons(label, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.getViewport().setOpaque(false);
    scrollPane.setOpaque(false);

    this.setLayout(new MigLayout("insets 0"));
    add(scrollPane, "push, growx, aligny center");

    if (bordered) {
      ComponentHelper.applyStyle(this, c -> {
        ((JPanel) c).setBorder(ThemeColors.createBorder());
      });
    } else {
      // Measuring with a single space makes the minimum size one text line high even while the
      // label is empty.
      setStyledText(" ");

      setMinimumSize(getPreferredSize());
    }

  }


  public StyledLabel getLabel() {
    return label;
  }

  public SortIcons getScrollPane() {
    return scrollPane;
  }

  public void setStyledText(String txt) {
    label.clearStyleRanges();
    // Clearing and scrolling to the origin first drops old style ranges and any horizontal scroll
    // left by earlier, longer text.
    label.setText("");
    label.scrollRectToVisible(emptyRect);
    StyledLabelBuilder.setStyledText(label, txt);

    revalidate();
  }

  public void setPlainText(String txt) {
    label.clearStyleRanges();
    label.setText(txt);
    revalidate();
  }

  @Override
  public void setFont(Font f) {
    super.setFont(f);
    // The null check covers calls made while the superclass constructor installs defaults, before
    // label is assigned. Look-and-feel fonts (UIResource) are not pushed onto the label.
    if (label != null && !(f instanceof UIResource)) {
      label.setFont(f);
    }
  }

  @Override
  public int getBaseline(int width, int height) {
    // account for border insets
    int t = 0;
    int ih = 0;
    Border border = getBorder();
    if (border != null) {
      Insets insets = border.getBorderInsets(this);
      ih = insets.top + insets.bottom;
      t = insets.top;
    }

    // Example: top inset 3, bottom 2 and height 30 give the label 25 pixels. A label baseline of
    // 15 then becomes 18. A negative result means no baseline and is returned unchanged.
    height -= ih;
    int baseline = SwingUtils.getBaselineSafe(label, width, height);
    if (baseline < 0) {
      return baseline;
    } else {
      return t + baseline;
    }
  }

  @Override
  public BaselineResizeBehavior getBaselineResizeBehavior() {
    return BaselineResizeBehavior.CENTER_OFFSET;
  }

  @Override
  public Dimension getMinimumSize() {
    Dimension size = getPreferredSize();
    Dimension minimumSize = super.getMinimumSize();
    // Width keeps the superclass minimum, but height is raised to the preferred height.
    minimumSize.height = size.height;
    return minimumSize;
  }

  @Override
  public void setEnabled(boolean b) {
    super.setEnabled(b);
    label.setEnabled(b);
  }

  public void addLinkButton(HyperlinkButton button) {
    add(button, "gapright rel, growy");
  }

}
