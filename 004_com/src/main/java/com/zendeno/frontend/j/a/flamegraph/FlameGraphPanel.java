/*
 * Flame graph track view bound to a FlameGraphView. It adds zoom, tree and color actions to the
 * toolbar and the context menu, and creates node popups that show details. When a snapshot is
 * restored, it passes the selected node's stack, root first, back to the view. It also keeps label
 * colorizations: each new one goes to the front of the list, matches by name prefix and takes the
 * next free palette color. colorIndex tracks the next palette slot to hand out.
 */
package com.zendeno.frontend.j.a.flamegraph;

import com.welneria.framework.gui.flame.Colorization;
import com.welneria.framework.gui.flame.FlameInfoPopup;
import com.welneria.framework.gui.flame.TrackView;
import com.welneria.framework.gui.menu.ActionPanel;
import com.welneria.framework.gui.menu.ContentElement;
import com.welneria.framework.gui.tools.ZoomPanel;
import com.welneria.framework.html.HtmlExport;
import com.welneria.framework.util.MatchOptions;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.colors.ColorPalette;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.views.calls.flamegraph.actions.ColorAction;
import com.zendeno.frontend.views.calls.flamegraph.actions.TreeAction;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

public class FlameGraphPanel extends TrackView<FlameGraphNode> {
    /**
     * Shared by every colorization made in addLabel, so a label matches every name that starts
     * with it.
     */
    private static final MatchOptions startsWithOption = new MatchOptions()
            .withMode(MatchOptions.Mode.STARTS_WITH);

    private FlameGraphView view;
    private ZoomPanel zoomPanel;
    private TreeAction tree;
    private ColorAction colorTracker;

    /**
     * Next palette slot to hand out; slots start at 1, and getDefaultColorization stops stepping
     * back at 1.
     */
    private int colorIndex = 1;

    public FlameGraphPanel(final FlameGraphView view) {
        this.view = view;
    }

    public FlameGraphView ensureContextMenu() {
        return view;
    }

    /**
     * Builds a new popup on every call; createTooltip delegates here.
     */
    protected FlameGraphListView onContextMenuHidden() {
        return new FlameGraphListView(this);
    }

    @Override
    protected void restore(final Snapshot<FlameGraphNode> snapshot) {
        super.restore(snapshot);
        FlameGraphNode hit = snapshot.item;
        List<FrameLocation> stack;
        if (hit != null) {
            stack = hit.getStackTrace();
            // getStackTrace returns a newly built list, innermost first, so reversing it in place
            // gives the order from root to node.
            Collections.reverse(stack);
        } else {
            // With no item in the snapshot, an empty stack is passed, clearing the view's stack
            // selection.
            stack = Collections.emptyList();
        }
        ensureContextMenu().setSelectedStack(stack);
    }

    @Override
    protected boolean showsNavigation() {
        return false;
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        // Must exist before fillToolbar or fillContextMenu run, since both use these fields.
        zoomPanel = new ZoomPanel(this);
        tree = new TreeAction(this);
        colorTracker = new ColorAction(this);
    }

    @Override
    protected void fillContextMenu(ContentElement contextMenu, Hit<FlameGraphNode> hit) {
        super.fillContextMenu(contextMenu, hit);

        // The same action instances serve every context menu; each time they are first pointed at
        // the current hit.
        tree.setHit(hit);
        contextMenu.add(tree.getItem(), ContentElement.PRIORITY_BOTTOM - 10);

        colorTracker.setHit(hit);
        contextMenu.add(colorTracker, ContentElement.PRIORITY_BOTTOM - 10);

        // All three additions use the same priority, so tree, color and separator stay together
        // near the bottom of the menu.
        contextMenu.addSeparator(ContentElement.PRIORITY_BOTTOM - 10);
    }

    @Override
    public void fillToolbar(final ContentElement section) {
        super.fillToolbar(section);

        section.add(zoomPanel, ContentElement.PRIORITY_NORMAL);
        section.addSeparator(ContentElement.PRIORITY_NORMAL);

        section.add(tree.getItem(), ContentElement.PRIORITY_NORMAL);
        section.add(colorTracker, ContentElement.PRIORITY_NORMAL);
        section.addSeparator(ContentElement.PRIORITY_NORMAL);
        section.add(getColorizationsAction(), ContentElement.PRIORITY_NORMAL);
        section.add(getBackAction(), ContentElement.PRIORITY_NORMAL);
        section.add(getHomeAction(), ContentElement.PRIORITY_NORMAL);
    }

    public void fillActionPanel(final ActionPanel panel) {
        panel.addAction(getColorizationsAction(), ActionPanel.TRAILING);
    }

    public void addLabel(final String label) {
        final Colorization entry = new Colorization(label, startsWithOption, getDefaultColorization());

        // Added at the front of the colorization list, then the track is redrawn to apply it.
        getColorizations().add(0, entry);

        refreshTrack();
    }

    @Override
    protected Color getDefaultColorization() {
        // reuse palette slots that are no longer taken by any colorization
        while (colorIndex > 1 && !contrastColor(ColorPalette.getColor(colorIndex - 1))) {
            colorIndex--;
        }
        // Example: with colorIndex 4, if palette color 3 is no longer used but color 2 is, the
        // loop steps back to 3, returns color 3 and leaves colorIndex at 4.
        return ColorPalette.getColor(colorIndex++);
    }

    private boolean contrastColor(final Color color) {
        // True when some current colorization already uses exactly this color.
        return getColorizations().stream().anyMatch(entry -> entry.getColor().equals(color));
    }

    @Override
    protected void onAddFailed() {
        // Undoes the increment made by the last getDefaultColorization call.
        colorIndex--;
    }

    public void exportLabels(final PrintWriter out, final File targetFile) {
        // One StyledLabel is reused; its styled text is reset for each colorization before being
        // written as HTML into a separate buffer.
        final StyledLabel styledLabel = new StyledLabel();
        for (Colorization entry : getColorizations()) {
            StyledLabelBuilder.setStyledText(styledLabel, entry.getText());

            final StringWriter sub = new StringWriter();
            HtmlExport.writeStyledLabel(styledLabel, new PrintWriter(sub));

            writeColorizationEntry(sub.toString(), entry.getColor(), out, targetFile);

            // A line break follows every entry, including the last.
            out.print("<br/>");
        }
    }

    @Override
    protected FlameInfoPopup createTooltip() {
        return onContextMenuHidden();
    }
}
