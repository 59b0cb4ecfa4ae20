/*
 * Paints a tree node's icon in layers from left to right: an optional filter underlay behind the
 * base icon, the base icon itself, an optional 16-pixel overlay and an optional badge. It also
 * exports the same composition to HTML. Subclasses supply the settings, aggregation level, data
 * source and eligibility rule that decide the underlay. A paint pass with null graphics is a dry
 * run that records each decoration in deferredPaints instead of drawing. writeHtml uses that
 * record to name and render a merged image file. setNode must be called before painting or
 * exporting.
 */
package com.zendeno.frontend.E.A.treeview;

import com.zendeno.core.comm.response.CallType;
import com.zendeno.core.comm.response.ProfileDataSource;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.window.view.nodes.GroupNode;
import com.zendeno.model.settings.ProfileSettings;
import com.sylanex.export.HtmlEscaper;
import com.welneria.framework.gui.IconUtil;
import com.sylanex.widgets.ResourceIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public abstract class DecoratedIcon extends TreeNodeIcon {

  private static final ImageIcon FILTER_UNDERLAY = GuiHelper.loadIcon("filter_underlay_16.png");
  private static final int ICON_SIZE = 16;
  private static final int BADGE_GAP = 2;

  private ProfileNode node;

  /**
   * Decorations collected during a dry run: the underlay icon, or the marker string g_ for a
   * decorated base icon. The list is cleared at the start of each HTML export.
   */
  private List<Object> deferredPaints = new ArrayList<Object>();


  public void setNode (ProfileNode node) {
    this.node = node;
  }


  protected ProfileNode getNode () {
    return node;
  }


  @Override
  public int getIconWidth () {
    int width;

    ProfileSettings callInfo = getCallInfo();
    if (callInfo == null || !callInfo.isBadgeEnabled()) {
      width = ICON_SIZE;
    }
    else {
      // Width is 16 for the icon alone, plus 2 and the absolute badge width when badges are on,
      // plus 16 for an overlay. A badge 30 wide with an overlay gives 16 + 2 + 30 + 16 = 64.
      width = ICON_SIZE + BADGE_GAP + Math.abs(getBadgeWidth());
    }

    if (node != null && node.getOverlay() != null) {
      width += ICON_SIZE;
    }

    return width;
  }


  protected abstract ProfileSettings getCallInfo ();


  protected abstract boolean isPayloadAware ();


  protected abstract AggregationLevel getNodeType ();


  protected abstract ProfileDataSource getRenderInfo (ProfileNode node);


  protected abstract boolean isEligible (CallNodeData callNodeData);


  @Override
  public void paintIcon (Component soleComponent, Graphics g, int originX, int originY) {
    Icon baseIcon = node.getIcon();

    paintUnderlay(soleComponent, g, originX, originY);

    // The base icon is decorated only in payload-aware views, for an underlayed node with at least
    // one child that is not a group node, when the node reports this icon as underlaid.
    boolean paintBasisIconUnderlay = isPayloadAware()
        && !allChildrenAreGroups()
        && node.isUnderlayed();
    if (paintBasisIconUnderlay && node.isUnderlaid(baseIcon)) {
      // Decorating needs real graphics; in a dry run only the marker is recorded.
      if (g != null) {
        baseIcon = IconUtil.decorate(baseIcon, soleComponent);
      }
      deferredPaints.add("g_");
    }

    if (g != null) {
      baseIcon.paintIcon(soleComponent, g, originX, originY);
    }

    // Later layers start after the 16-pixel base icon, matching the widths summed in getIconWidth.
    int relativeXOffset = ICON_SIZE;

    Icon overlay = node.getOverlay();
    if (overlay != null) {
      overlay.paintIcon(soleComponent, g, originX + relativeXOffset, originY);
      relativeXOffset += ICON_SIZE;
    }

    if (getCallInfo().isBadgeEnabled()) {
      paintBadge(g, originX + relativeXOffset + BADGE_GAP, originY);
    }
  }


  private boolean paintUnderlay (Component soleComponent, Graphics g, int originX, int originY) {
    boolean painted = false;

    if (hasUnderlay()) {
      drawUnderlay(FILTER_UNDERLAY, soleComponent, g, originX, originY);
      painted = true;
    }

    return painted;
  }


  /**
   * Without a component, the image is drawn straight onto the graphics. When there are no graphics
   * either, the underlay is only recorded for the export name.
   */
  private void drawUnderlay (ImageIcon underlay, Component soleComponent, Graphics g, int originX, int originY) {
    if (soleComponent == null) {
      if (g != null) {
        g.drawImage(underlay.getImage(), originX, originY, null);
      }
      else {
        deferredPaints.add(underlay);
      }
    }
    else {
      underlay.paintIcon(soleComponent, g, originX, originY);
    }
  }


  /**
   * Also returns true for a node with no children.
   */
  private boolean allChildrenAreGroups () {
    int childCount = node.getChildCount();

    for (int ix = 0; ix < childCount; ix++) {
      if (!(node.getChildAt(ix) instanceof GroupNode)) {
        return false;
      }
    }

    return true;
  }


  private boolean hasUnderlay () {
    boolean hasUnderlay;

    CallNodeData callNode = node.getCallNode();
    // Root nodes and nodes without call data never get an underlay.
    if (node.getParent() == null || callNode == null) {
      hasUnderlay = false;
    }
    else {
      CallType callType = callNode.getCallType();
      // For a cumulated class at class level, the call site's entry in the data source must exist,
      // have call type NONE and pass isEligible. At package level, the underlay depends on whether
      // the view's filters match the call site's method name.
      if (callType == CallType.CUMULATION_CLASS) {
        AggregationLevel nodeType = getNodeType();
        if (nodeType == AggregationLevel.CLASS) {
          ProfileDataSource renderInfo = getRenderInfo(node);
          CallNodeData siteInfo = (CallNodeData) renderInfo.getObjectsById().get(node.getCallSite().getClassId());
          if (siteInfo == null) {
            hasUnderlay = false;
          }
          else {
            CallType siteCallType = siteInfo.getCallType();
            hasUnderlay = siteCallType == CallType.NONE && isEligible(siteInfo);
          }
        }
        else if (nodeType == AggregationLevel.PACKAGE) {
          hasUnderlay = node.getDataSource().getFilters().matches(node.getCallSite().getMethodName());
        }
        else {
          hasUnderlay = false;
        }
      }
      else if (callType == CallType.NONE) {
        hasUnderlay = isEligible(callNode);
      }
      else {
        hasUnderlay = false;
      }
    }

    return hasUnderlay;
  }


  @Override
  public void writeHtml (PrintWriter pw, File dir) {
    // The base icon must be a ResourceIcon, because its resource path names the exported file.
    ResourceIcon icon = (ResourceIcon) node.getIcon();
    String exportIconPath = icon.getResourcePath();
    deferredPaints.clear();
    // a dry run without graphics collects the decorations that make up the exported file name
    paintIcon(null, null, 0, 0);
    int deferredPaintSize = deferredPaints.size();
    // With no decorations, the stock icon file is copied unchanged.
    if (deferredPaintSize == 0) {
      HtmlEscaper.copyIcon(exportIconPath, dir);
    }
    else {
      exportIconPath = buildExportName(exportIconPath);
      // Merged images are shared by name, so the same combination is rendered and saved only once
      // per directory.
      boolean alreadyWritten = HtmlEscaper.isImageWritten(exportIconPath, dir);

      if (!alreadyWritten) {
        // Only the 16 by 16 base area is rendered, on a white fill because this image type has no
        // alpha channel.
        BufferedImage mergedIconImage = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics g = mergedIconImage.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, ICON_SIZE, ICON_SIZE);
        paintIcon(null, g, 0, 0);
        HtmlEscaper.saveImage(mergedIconImage, exportIconPath, dir);
      }
    }

    HtmlEscaper.writeIcon(pw, exportIconPath, ICON_SIZE, ICON_SIZE, true, "left");
    // When badges are on, the superclass writes the badge after the icon.
    if (getCallInfo().isBadgeEnabled()) {
      super.writeHtml(pw, dir);
    }
  }


  /**
   * Starts with the icon path minus its extension and appends an underscore plus each deferred
   * item. Resource icons add their path minus extension, strings add themselves, and anything else
   * adds only the underscore. For call_method_16.png with the g_ marker, the result is
   * call_method_16_g_.png.
   */
  private String buildExportName (String exportIconPath) {
    StringBuffer buf = new StringBuffer();
    buf.append(exportIconPath.substring(0, exportIconPath.lastIndexOf('.')));
    for(Object o : deferredPaints) {
      buf.append('_');
      if (o instanceof ResourceIcon) {
        String path = ((ResourceIcon) o).getResourcePath();
        buf.append(path.substring(0, path.lastIndexOf('.')));
      }
      else if (o instanceof String) {
        buf.append((String) o);
      }
    }
    buf.append(".png");
    return buf.toString();
  }
}
