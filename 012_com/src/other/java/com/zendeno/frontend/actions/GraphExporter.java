/*
 * Graph panel that hands item updates and HTML export to a separate ZoomablePanel. applyItems
 * sends the item list to that view after the base handling. writeGraph writes the view's header,
 * then saves an image into the output directory and prints a reference to it, then writes the
 * view's footer.
 */
package com.zendeno.frontend.actions;

import com.selmevel.ui.html.HtmlUtils;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.view.AbstractTabbedView;
import com.zendeno.frontend.view.BaseGraphPanel;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class GraphExporter<F extends GraphModel> extends BaseGraphPanel<F> {

    private ZoomablePanel<?> layoutView;

    public GraphExporter(AbstractTabbedView<F> abstractTabbedView, ZoomablePanel<?> layoutView, String name) {
        super(abstractTabbedView);
        this.layoutView = layoutView;
        initWithName(name);
    }

    @Override
    protected void applyItems(List<MenuEntry> itemArray) {
        super.applyItems(itemArray);
        layoutView.onItemsChanged(itemArray);
    }

    @Override
    protected boolean writeGraph(PrintWriter out, File dir) {
        layoutView.exportHeader(out, dir);
        String name = HtmlUtils.uniqueImageName("graph", dir);
        // An IOException from saving the image is only printed. The image reference is then
        // skipped, but the footer is still written and true is returned.
        try {
            Dimension size = layoutView.exportImage(HtmlUtils.resolveFile(dir, name));
            HtmlUtils.printImage(out, name, (int) size.getWidth(), (int) size.getHeight(), false);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        layoutView.exportFooter(out, dir);
        return true;
    }
}
