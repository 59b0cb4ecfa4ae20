/*
 * Builds a composite tree-node icon from four parts: an optional underlay that marks filtered
 * nodes, the node's own icon (greyed out in some filter states), an optional overlay icon and an
 * optional percentage bar inherited from AbstractBarIcon. One paintIcon routine serves both screen
 * painting and HTML export. Called with no component and no graphics, it only records in
 * pendingIcons the extra images it would draw. writeHtml then uses that list to choose between
 * copying the plain icon resource and rendering and saving a combined image under a name built
 * from those entries. setNodeIcon has to be called before painting or export, because most paths
 * dereference nodeIcon.
 */
package com.zendeno.frontend.tree;

import com.welneria.framework.gui.IconUtil;
import com.welneria.framework.gui.UrlImageIcon;
import com.selmevel.ui.html.HtmlUtils;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.response.TreeSource;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ComponentType;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.view.tree.ProtocolNode;
import com.zendeno.session.Session;
import com.zendeno.session.views.comparison.ComparisonTree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public abstract class AbstractFilterIcon extends AbstractBarIcon
{
  private static final ImageIcon underlayIcon = FrontendUtil.loadImage ("filter_underlay_16.png");

  private static final int iconSize = 16;
  private static final int gap = 2;

  private AbstractNodeIcon nodeIcon;

  /**
   * Filled during a paint without graphics with the underlay icons and string markers that set the
   * exported image apart from the plain node icon; writeHtml clears it before each collecting
   * pass.
   */
  private List pendingIcons = new ArrayList ();

  public void setNodeIcon (AbstractNodeIcon aIcon)
  {
    nodeIcon = aIcon;
  }

  protected AbstractNodeIcon getNodeIcon ()
  {
    return nodeIcon;
  }

  protected abstract ComparisonTree getNodeState ();

  protected abstract boolean isFilterActive ();

  protected abstract GroupingType getTargetKind ();

  protected abstract TreeSource getSnapshot (AbstractNodeIcon aIcon);

  protected abstract boolean isEligible (HeapClassData aInfo);

  @Override
  public int getIconWidth ()
  {
    // Starts at 16 for the node icon, adds 2 plus the bar's absolute value when the node state
    // shows a percentage bar, and adds 16 for an overlay: a bar of -30 with an overlay gives 16 +
    // 32 + 16 = 64.
    int w = iconSize;
    ComparisonTree nodeState = getNodeState ();
    if (nodeState != null && nodeState.isPercentageBar ())
    {
      w += gap + Math.abs (getBarValue ());
    }
    if (nodeIcon != null && nodeIcon.getOverlayIcon () != null)
    {
      w += iconSize;
    }
    return w;
  }

  @Override
  public void paintIcon (Component aComponent, Graphics aGraphics, int aX, int aY)
  {
    Icon icon = nodeIcon.getIcon ();

    drawUnderlay (aComponent, aGraphics, aX, aY);
    // The node icon is greyed only when all of these hold: a filter is active, at least one child
    // is not a ProtocolNode, the node icon shows an underlay, and its icon is one of the call
    // icons.
    boolean hasChildren = isFilterActive () && !hasOnlyFilterChildren () && nodeIcon.showsUnderlay ();
    if (hasChildren && nodeIcon.isFilterIcon (icon))
    {
      if (aGraphics != null)
      {
        icon = IconUtil.getDisabledIcon (icon, aComponent);
      }
      // recorded so that the exported image gets its own file name
      pendingIcons.add ("g_");
    }

    if (aGraphics != null)
    {
      icon.paintIcon (aComponent, aGraphics, aX, aY);
    }

    int offset = iconSize;

    Icon overlayIcon = nodeIcon.getOverlayIcon ();
    if (overlayIcon != null)
    {
      overlayIcon.paintIcon (aComponent, aGraphics, aX + offset, aY);
      offset += iconSize;
    }

    ComparisonTree nodeState = getNodeState ();
    if (nodeState.isPercentageBar ())
    {
      // The bar starts to the right of the 16-pixel node icon plus a 2-pixel gap, at x + 18, or at
      // x + 34 when an overlay was drawn.
      int barX = aX + offset + gap;
      paintBar (aGraphics, barX, aY);
    }
  }

  /**
   * Reports whether the underlay was painted; paintIcon ignores the result.
   */
  private boolean drawUnderlay (Component aComponent, Graphics aGraphics, int aX, int aY)
  {
    if (shouldDrawUnderlay ())
    {
      paintUnderlayIcon (underlayIcon, aComponent, aGraphics, aX, aY);
      return true;
    }

    return false;
  }

  private void paintUnderlayIcon (ImageIcon aIcon, Component aComponent, Graphics aGraphics, int aX, int aY)
  {
    // Export makes two passes without a component: when graphics are given, the underlay image is
    // drawn straight into the offscreen image; when they are not, the icon is only recorded for
    // naming.
    if (aComponent == null)
    {
      if (aGraphics != null)
      {
        aGraphics.drawImage (aIcon.getImage (), aX, aY, null);
      }
      else
      {
        pendingIcons.add (aIcon);
      }
    }
    else
    {
      aIcon.paintIcon (aComponent, aGraphics, aX, aY);
    }
  }

  private boolean hasOnlyFilterChildren ()
  {
    // Returns true for a node with no children at all, because the loop then never runs.
    for (int i = 0, max = nodeIcon.getChildCount (); i < max; i++)
    {
      if (!(nodeIcon.getChildAt (i) instanceof ProtocolNode))
      {
        return false;
      }
    }
    return true;
  }

  private boolean shouldDrawUnderlay ()
  {
    // Root nodes and nodes without class data never receive the underlay.
    HeapClassData info = nodeIcon.getClassInfo ();
    if (nodeIcon.getParent () == null || info == null)
    {
      return false;
    }

    ComponentType kind = info.getKind ();
    // For a cumulated node grouped by class, the class is looked up by method id in the snapshot
    // and qualifies only if it is found, is of kind NONE and is eligible. Grouped by package, the
    // node qualifies when the session filters exclude the method name. Any other grouping gets no
    // underlay.
    if (kind == ComponentType.CUMULATION_CLASS)
    {
      GroupingType filterKind = getTargetKind ();
      if (filterKind == GroupingType.CLASS)
      {
        HeapClassData classData = (HeapClassData) getSnapshot (nodeIcon).getByIdentity ().get (nodeIcon.getMethodInfo ().getId ());
        if (classData == null)
        {
          return false;
        }
        return classData.getKind () == ComponentType.NONE && isEligible (classData);
      }
      if (filterKind == GroupingType.PACKAGE)
      {
        Session context = nodeIcon.getContext ();
        return context.getFilters ().isExcluded (nodeIcon.getMethodInfo ().getMethodName ());
      }
      return false;
    }
    else if (kind == ComponentType.NONE)
    {
      // Plain classes go straight to the subclass eligibility check.
      return isEligible (info);
    }
    return false;
  }

  @Override
  public void writeHtml (PrintWriter aWriter, File aDestination)
  {
    // The node icon has to be a UrlImageIcon, whose description serves as the resource name of the
    // image.
    String name = ((UrlImageIcon) nodeIcon.getIcon ()).getDescription ();

    pendingIcons.clear ();
    // painting without a component and graphics only collects the drawn icons
    paintIcon (null, null, 0, 0);
    // When nothing was recorded, the stock icon is used unchanged. Otherwise a combined 16x16
    // image is rendered once for each distinct name, on a white fill because TYPE_INT_RGB has no
    // alpha.
    if (pendingIcons.size () == 0)
    {
      HtmlUtils.copyResource (name, aDestination);
    }
    else
    {
      name = buildImageName (name);
      if (!HtmlUtils.isImageWritten (name, aDestination))
      {
        BufferedImage image = new BufferedImage (iconSize, iconSize, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics ();
        graphics.setColor (Color.WHITE);
        graphics.fillRect (0, 0, iconSize, iconSize);
        // The second pass, with real graphics, paints the underlay and the node icon into the
        // offscreen image; the file name was fixed before this pass.
        paintIcon (null, graphics, 0, 0);
        HtmlUtils.writeImage (image, name, aDestination);
      }
    }

    HtmlUtils.printImageTag (aWriter, name, iconSize, iconSize, true, "left");

    ComparisonTree nodeState = getNodeState ();
    if (nodeState.isPercentageBar ())
    {
      super.writeHtml (aWriter, aDestination);
    }
  }

  /**
   * Each name is cut at its last dot. Example: a base name a.png with one recorded UrlImageIcon
   * described as b.png and the "g_" marker yields a_b_g_.png.
   */
  private String buildImageName (String aBasicName)
  {
    StringBuffer sb = new StringBuffer ();
    sb.append (aBasicName.substring (0, aBasicName.lastIndexOf ('.')));
    for (Iterator it = pendingIcons.iterator (); it.hasNext ();)
    {
      Object icon = it.next ();
      sb.append ('_');
      if (icon instanceof UrlImageIcon)
      {
        UrlImageIcon imageIcon = (UrlImageIcon) icon;
        String name = imageIcon.getDescription ();
        sb.append (name.substring (0, name.lastIndexOf ('.')));
      }
      else if (icon instanceof String)
      {
        sb.append ((String) icon);
      }
    }
    sb.append (".png");
    return sb.toString ();
  }
}
