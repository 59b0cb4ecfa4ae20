/*
 * Draws the flame graph from StackNode entries, adds view actions to its context menu and writes
 * the colorization legend as HTML. During SVG export it computes tooltip text for each node. That
 * text is readable through getUsableWidth only while that node is being painted.
 */
package com.zendeno.frontend.flamegraph;

import com.welneria.framework.gui.flamegraph.ColorizationRule;
import com.welneria.framework.gui.flamegraph.FlameGraphCanvas;
import com.welneria.framework.gui.flamegraph.FlameGraphPanelBase;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.image.ExportUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.ui.stats.AbstractStatsNode;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.batik.svggen.SVGGraphics2D;

public class FlameGraphRenderer extends FlameGraphCanvas<StackNode> {
  /**
   * Non-null only inside paintNode, and only when the target is an SVGGraphics2D.
   */
  private String tooltipText;

  public FlameGraphRenderer(FlameGraphView owner) {
    super(owner);
  }

  public String getUsableWidth() {
    return tooltipText;
  }

  public FlameGraphView getOwner() {
    return (FlameGraphView) super.getModel();
  }

  @Override
  protected int paintNode(StackNode snapshot, int level, Rectangle2D.Float parentRect, int x, int y,
      double labelX, double labelY, Graphics2D g2, int depth) {
    // Only Batik SVG output gets tooltip text. The text is the node's full text, a colon, and its
    // tree value formatted by the provider's stats node.
    if (g2 instanceof SVGGraphics2D) {
      FlameGraphView2 provider = getOwner().getProvider();
      AbstractStatsNode statsNode = provider.getStatsModel().createStatsNode(snapshot, null, provider);
      tooltipText = snapshot.getFullText() + ": " + statsNode.formatValue(snapshot.getTree().getValue());
    }
    try {
      return super.paintNode(snapshot, level, parentRect, x, y, labelX, labelY, g2, depth);
    } finally {
      tooltipText = null;
    }
  }


  @Override
  public void populateMenu(MenuBuilder builder) {
    // Appends medium-priority entries in order. Spacers separate the find action, the two colorize
    // actions, and the last three actions.
    super.populateMenu(builder);
    FlameGraphView owner = getOwner();
    builder.addAction(owner.getToolbar(), MenuBuilder.PRIORITY_MEDIUM);
    builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
    builder.addAction(owner.getGraphPanel().getMenuAction(), MenuBuilder.PRIORITY_MEDIUM);
    builder.addAction(owner.getLegend(), MenuBuilder.PRIORITY_MEDIUM);
    builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
    builder.addAction(owner.getMainAction(), MenuBuilder.PRIORITY_MEDIUM);
    builder.addAction(owner.getSelectorAction(), MenuBuilder.PRIORITY_MEDIUM);
    builder.addAction(owner.getSearchFieldAction(), MenuBuilder.PRIORITY_MEDIUM);
  }

  /**
   * For each rule, renders the styled description to HTML in a scratch writer and passes it with
   * the rule color to writeLabel, then writes <br/>. One StyledLabel is reused for all rules.
   */
  public void writeHtml(PrintWriter out, File resourcesDir) {
    StyledLabel styledLabel = new StyledLabel();
    for (ColorizationRule rule : getOwner().getColorizationRules()) {
      StyledLabelBuilder.setStyledText(styledLabel, rule.getDescription());
      StringWriter stringWriter = new StringWriter();
      ExportUtils.writeStyledLabel(styledLabel, new PrintWriter(stringWriter));
      writeLabel(stringWriter.toString(), rule.getColor(), out, resourcesDir);
      out.print("<br/>");
    }

  }

  @Override
  protected boolean isSelectable() {
    return false;
  }

  @Override
  public FlameGraphPanelBase getModel() {
    return getOwner();
  }
}
