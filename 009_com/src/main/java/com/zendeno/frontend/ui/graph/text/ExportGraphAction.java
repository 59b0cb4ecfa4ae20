/*
 * Exports a graph view as text through the shared exportable-view support. The title is the string
 * passed to the constructor. The action list is the base actions followed by the graph view's own
 * actions. Dialogs are parented to the window that contains the graph view.
 */
package com.zendeno.frontend.ui.graph.text;

import com.zendeno.frontend.ui.ProbeData;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.frontend.stacktrace.ViewContext;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.SwingUtilities;

public class ExportGraphAction<F extends ProbeData> extends ExportableView<F> {
    private GraphView<?, ?> graphView;

    public ExportGraphAction(ViewContext<F> context, GraphView<?, ?> graphView, String properties) {
        super(context);
        this.graphView = graphView;
        this.setTitle(properties);
    }

    @Override
    protected void addActions(List<ItemDescriptor> actions) {
        super.addActions(actions);
        this.graphView.addActions(actions);
    }

    @Override
    public Window getParentWindow() {
        return SwingUtilities.getWindowAncestor(this.graphView);
    }

    @Override
    protected boolean exportTo(PrintWriter pw, File file) {
        // The header is written first. If it throws IOException, the stack trace is printed and
        // the graph body is still written, so this method returns true in both cases.
        try {
            this.graphView.exportHeader(pw);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.graphView.exportGraph(pw, file);
        return true;
    }
}
