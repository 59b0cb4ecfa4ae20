/*
 * Canvas that draws the flame graph boxes and fills the toolbar from the controller's actions.
 * When it paints onto a Batik SVGGraphics2D, each box's label and formatted value are held in
 * pendingText while that box is painted. The view's SVG DOM implementation reads that text as the
 * title of the rect and text elements it creates. writeLabels adds a legend of the colorizations
 * after the SVG.
 */
package com.zendeno.frontend.flamegraph;

import com.welneria.framework.gui.boxgraph.BoxGraphCanvas;
import com.welneria.framework.gui.boxgraph.BoxGraphController;
import com.welneria.framework.gui.boxgraph.Colorization;
import com.welneria.framework.gui.menus.MenuBuilder;
import com.welneria.framework.html.HtmlExporter;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.views.analysis.nodeinfo.NodeInfo;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.batik.svggen.SVGGraphics2D;

/**
 * The drawing pane for the flame graph with support for SVG export.
 */
public class FlameGraphRenderer extends BoxGraphCanvas<FlameNode> {

    /**
     * Non-null only while paintBox runs for SVG output; read through getSvgTitle.
     */
    private String pendingText;

    public FlameGraphRenderer(FlameGraphMarkers markers) {
        super(markers);
    }

    public String getSvgTitle() {
        return pendingText;
    }

    public FlameGraphMarkers getMarkers() {
        return (FlameGraphMarkers) super.getController();
    }

    @Override
    protected int paintBox(FlameNode box, int level, Rectangle2D.Float rect, int markerType,
                    int hideDups, double xRatio, double yRatio, Graphics2D g2, int boxIndex) {
        // Screen painting skips this, so pendingText stays null there and no title is built.
        if (g2 instanceof SVGGraphics2D) {
            FlameGraphView view = getMarkers().getView();
            NodeInfo profileData = view.getProfileData().createNodeInfo(box, null, view);

            // Picked up as the title of the SVG elements that are created while the box is painted.
            pendingText = box.getLabel() + ": " + profileData.formatValue(box.getCallTreeNode().getValue());
        }

        try {
            return super.paintBox(box, level, rect, markerType, hideDups, xRatio, yRatio, g2, boxIndex);
        }
        finally {
            pendingText = null;
        }
    }

    @Override
    protected boolean hasFullTooltips() {
        return false;
    }

    @Override
    public void fillToolbar(MenuBuilder menuBuilder) {
        // All flame graph items go to START after the items from super, in this order: filter,
        // colorization menu and action, then reset, zoom and set-root.
        super.fillToolbar(menuBuilder);

        FlameGraphMarkers markers = getMarkers();
        menuBuilder.add(markers.getFilterBar(), MenuBuilder.START);
        menuBuilder.addSeparator(MenuBuilder.START);
        menuBuilder.add(markers.getHeaderView().getMenu(), MenuBuilder.START);
        menuBuilder.add(markers.getStatusPanel(), MenuBuilder.START);
        menuBuilder.addSeparator(MenuBuilder.START);
        menuBuilder.add(markers.getResetViewAction(), MenuBuilder.START);
        menuBuilder.add(markers.getZoomAction(), MenuBuilder.START);
        menuBuilder.add(markers.getSetRootAction(), MenuBuilder.START);
    }

    public void writeLabels(PrintWriter writer, File imageFile) {
        // One label is reused and restyled for each colorization; an empty colorization list
        // writes nothing.
        StyledLabel label = new StyledLabel();
        for (Colorization colorization : getMarkers().getColorizations()) {
            StyledLabelBuilder.setStyledText(label, colorization.getText());

            StringWriter labelWriter = new StringWriter();

            HtmlExporter.writeLabel(label, new PrintWriter(labelWriter));
            writeLegendEntry(labelWriter.toString(), colorization.getColor(), writer, imageFile);

            // Each legend entry is followed by an HTML line break.
            writer.print("<br/>");
        }
    }

    @Override
    public BoxGraphController getController() {
        return getMarkers();
    }

}
