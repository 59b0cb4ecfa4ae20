/*
 * Draws an optional strip of icons, a 2-pixel gap, then the superclass rendering, whose value
 * comes from getSize relative to the total given to setTotal. Width, painting and export all apply
 * the same offset.
 */
package com.zendeno.frontend.references;

import com.welneria.framework.gui.CompositeIcon;
import com.zendeno.frontend.tree.legend.IconizedNodeBase;
import com.zendeno.frontend.components.tree.legend.entries.IconizedNodeSource;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractSizedIcon extends IconizedNodeBase implements IconizedNodeSource {

  private long total;
  private CompositeIcon icons = new CompositeIcon();

  protected abstract long getSize();

  public void setTotal(long total) {
    this.total = total;
  }

  /**
   * Null clears the strip instead of storing a null entry.
   */
  public void setIcon(Icon icon) {
    if (icon != null) {
      setIcons(Collections.singletonList(icon));
    } else {
      setIcons(Collections.<Icon>emptyList());
    }
  }


  public void setIcons(List<Icon> icons) {
    this.icons.setIcons(icons);
  }

  @Override
  public void addTargets(DefaultMutableTreeNode node, Set<Object> targets) {
    // The empty-bar entry is added when the filled part is below the value, and the filled-bar
    // entry when the filled part is positive.
    int perc = getPercentage();
    int cent = getFilledPart(perc);
    if (perc - cent > 0) {
      targets.add(emptyBarLegend);
    }
    if (cent > 0) {
      targets.add(filledBarLegend);
    }

    targets.addAll(icons.getIcons());
  }

  @Override
  public int getPercentage() {
    if (total > 0) {
      // Scales to 0..50 when size is at most total: size 30 of total 120 gives 1500/120 = 12.5,
      // rounded to 13. A total of zero or less yields 0.
      return Math.round((float) getSize() * 50 /
                        total);
    } else {
      return 0;
    }
  }

  @Override
  public int getIconWidth() {
    if (!icons.isEmpty()) {
      return icons.getIconWidth() + 2 + super.getIconWidth();
    } else {
      return super.getIconWidth();
    }
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    if (!icons.isEmpty()) {
      icons.paintIcon(c, g, x, y);
      // Same 2-pixel gap that getIconWidth counts.
      x += icons.getIconWidth() + 2;
    }
    super.paintIcon(c, g, x, y);
  }

  @Override
  public void exportTo(PrintWriter pw, File directory) {
    if (!icons.isEmpty()) {
      exportIcon(icons, pw, directory);
    }
    super.exportTo(pw, directory);
  }
}
