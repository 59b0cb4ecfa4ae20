/*
 * Displays a titled window with a description line above a scrolling stack trace list, and fills
 * that list from a set of call tree locations formatted for a given aggregation level.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.ScrollPane;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.ManagedWindow;
import com.zendeno.frontend.bookmarks.StackTraceFormatter;
import com.zendeno.frontend.bookmarks.StackTraceList;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ResultListPanel extends ManagedWindow {
    private StackTraceList list;
    private String title;
    private String description;

    public ResultListPanel(FrontendContext frontend, String title, String description) {
        super(frontend);

        this.title = title;
        this.description = description;

        initialize();

        getCancelButton().setVisible(false);
    }

    public void showResults(List<ObjectLocation> nodes, AggregationLevel aggregationLevel) {
        // Needs the list built by createContent; the selection is cleared before the model is
        // swapped.
        list.clearSelection();

        DefaultListModel<Object> model = new DefaultListModel<>();
        model.clear();

        // An empty node list leaves the new model empty, so the previous results disappear.
        if (nodes.size() > 0) {
            StackTraceFormatter.populateModel(getFrontend2().getSession(), model, nodes, aggregationLevel);
        }

        list.setModel(model);
    }

    protected FrontendContext getFrontend2() {
        // Calls the superclass directly; calling the overridden getFrontend here would recurse
        // through getFrontend2 forever.
        return (FrontendContext) super.getFrontend();
    }

    @Override
    protected int getDefaultWidth() {
        // The default size is 600 by 400 pixels.
        return 600;
    }

    @Override
    protected int getDefaultHeight() {
        return 400;
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected JComponent createContent() {
        list = new StackTraceList(getFrontend2());

        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        panel.add(new JLabel(description), "grow");
        panel.add(new ScrollPane(list), "grow");

        return panel;
    }

    @Override
    protected ActiveViewHolder getFrontend() {
        return getFrontend2();
    }
}
