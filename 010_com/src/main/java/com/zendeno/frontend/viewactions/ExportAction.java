/*
 * Exports a graph view through ExportView. The summary rows are the base rows plus those the view
 * adds. The body is the view's header followed by its content, with images under imageRoot, and
 * the owner window is the one that contains the view.
 */
package com.zendeno.frontend.viewactions;

import com.zendeno.frontend.ui.ProfileContext;
import com.welneria.framework.gui.ThrottledProgress;
import com.zendeno.frontend.export.ChartHost;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.ui.components.SummaryRow;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.SwingUtilities;

public class ExportAction<F extends ProfileContext> extends ExportView<F> {
    private GraphView<?, ?> content;

    public ExportAction(ChartHost<F> chartHost, GraphView<?, ?> content, String title) {
        super(chartHost);
        this.content = content;
        setTitle(title);
    }

    @Override
    protected void addSummaryRows(List<SummaryRow> rows) {
        super.addSummaryRows(rows);
        content.addExportRows(rows);
    }

    @Override
    protected boolean writeBody(PrintWriter out, File imageRoot, ThrottledProgress progress) {
        try {
            content.writeHeader(out);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        content.writeContent(out, imageRoot);
        return true;
    }

    @Override
    public Window getOwnerWindow() {
        return SwingUtilities.getWindowAncestor(content);
    }
}
