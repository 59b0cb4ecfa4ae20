/*
 * Shows a single centred sentence with a button embedded in it, the button running the toggle
 * created by the context's reference actions. Apart from that content the tab offers nothing: its
 * toolbar, action, primary action, both menu models and export source hooks all return false or
 * null.
 */
package com.zendeno.frontend.panels;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.selection.base.SelectionContext;
import com.zendeno.frontend.heapwalker.selection.base.actions.SelectionAction;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.frontend.statistics.CalculatePanel;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AddToGraphNoticePanel extends DetailTab {

    public static final String GRAPH_NOTICE_KEY = "graphNotice";

    public AddToGraphNoticePanel(SelectionContext context) {
        super(context, false);
        setUp();
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    protected SelectionAction getActions() {
        return null;
    }

    @Override
    protected JPanel createContentPanel() {
        // The push gaps around the one column and the one row centre the content both horizontally
        // and vertically in the panel.
        JPanel content = new JPanel(new MigLayout("", "push[]push", "push[]push"));
        content.setBackground(EdtRunner.getBackgroundColor());
        SelectionContext context = getContext();
        // the message is split at the "*" placeholder so that the button is shown inline
        String message = HeapWalkerMessages.getString("add.objects.to.graph.label", "*");
        // The split constraint puts this label and the components added after it into the same
        // cell, so the sentence and its button flow on one line.
        content.add(new JLabel(CalculatePanel.getTextBeforeToken(message)), "split");
        content.add(ButtonFactory.createButton(context.getReferenceActions().createToggle(false), true));
        content.add(new JLabel(CalculatePanel.getTextAfterToken(message)));
        return content;
    }

    @Override
    protected Action createPrimaryAction() {
        return null;
    }

    @Override
    protected MenuBuilder createSummaryModel() {
        return null;
    }

    @Override
    protected MenuBuilder createDetailModel() {
        return null;
    }

    @Override
    public ExportableView createDataSource() {
        return null;
    }

}
