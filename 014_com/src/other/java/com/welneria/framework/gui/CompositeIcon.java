/*
 * Icon that lays its child icons out in one row from left to right, vertically centred on the
 * tallest one, and exports them as HTML. Its width is the sum of the children's widths and its
 * height their maximum, so an empty list gives a zero-sized icon.
 */
package com.welneria.framework.gui;

import com.welneria.framework.export.HtmlExportUtil;
import com.welneria.framework.export.HtmlExportable;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

public class CompositeIcon implements HtmlExportable, Icon {

  private List<Icon> icons;

  public CompositeIcon() {
    icons = new ArrayList<>();
  }

  public CompositeIcon(Icon... iconArr) {
    // Arrays.asList gives a fixed-size list backed by the array, so adding or removing icons on it
    // fails.
    this(Arrays.asList(iconArr));
  }

  public CompositeIcon(List<Icon> icons) {
    this.icons = icons;
  }

  public void setIcons(List<Icon> icons) {
    this.icons = icons;
  }

  public List<Icon> getIcons() {
    return icons;
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    int totalHeight = getIconHeight();
    for (Icon icon : icons) {
      // Example: with heights 16 and 10 the total is 16, so the second icon is drawn 3 pixels
      // lower.
      icon.paintIcon(c, g, x, y + ((totalHeight - icon.getIconHeight()) / 2));
      x += icon.getIconWidth();
    }
  }

  public int getIconWidth() {
    int result = 0;
    for (Icon icon : icons) {
      result += icon.getIconWidth();
    }
    return result;
  }

  public int getIconHeight() {
    int result = 0;
    for (Icon icon : icons) {
      result = Math.max(result, icon.getIconHeight());
    }
    return result;
  }   

  public boolean isEmpty() {
    return icons.isEmpty();
  }

  @Override
  public void exportHtml(PrintWriter pw, File attachmentDir) {
    for (Icon icon : icons) {
      // Icons loaded by name are copied into the attachment directory and referenced by an image
      // tag. Other exportable icons write their own HTML, and any remaining icons are left out.
      if (icon instanceof IconLoader2) {
        String name = ((IconLoader2) icon).getImageName();
        HtmlExportUtil.copyImage(name, attachmentDir);
        HtmlExportUtil.writeImageTag(pw, name, icon.getIconWidth(), icon.getIconHeight(), false, "absmiddle");
      } else if (icon instanceof HtmlExportable) {
        ((HtmlExportable) icon).exportHtml(pw, attachmentDir);
      }
    }
    pw.print("&nbsp;");
  }
}
