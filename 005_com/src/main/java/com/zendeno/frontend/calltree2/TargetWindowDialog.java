/*
 * Asks the user to pick exactly one of several open frontend windows, listed by window title and
 * icon without a search field. When the windows are set, their session hosts are counted. A bold
 * explanation above the list then tells whether the windows belong to different hosts or to the
 * same remote VM, followed by a selection prompt.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.ItemSelectionDialog;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.awt.Component;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;

public class TargetWindowDialog extends ItemSelectionDialog<FrontendContext> {
    private static final int DEFAULT_WIDTH = 500;
    private static final int DEFAULT_HEIGHT = 400;

    private HtmlLabel messageLabel;

    public TargetWindowDialog(BaseFrame frame) {
        super(frame, null, CommonMessages.getString("select.target.window.title"), "", DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    @Override
    protected boolean allowsMultiSelect() {
        return false;
    }

    @Override
    protected void buildComponents() {
        super.buildComponents();
        // Replaces the default rendering so rows show window titles instead of the contexts'
        // string forms.
        getWindowList().setCellRenderer(new WindowCellRenderer());
    }

    @Override
    protected boolean isSearchable() {
        return false;
    }

    @Override
    protected String getLayoutConstraints() {
        return "[]";
    }

    @Override
    protected void addMessageLabel(JPanel panel) {
        messageLabel = new HtmlLabel();
        panel.add(messageLabel, "newline, growx, gapbottom unrel");
    }

    @Override
    public void setWindows(List<FrontendContext> windows) {
        super.setWindows(windows);

        // The set collapses repeated hosts; for example two windows on one host give a size of 1
        // and the same-VM message, while hosts a and b give 2.
        Set<Object> hostNames = new HashSet<>();
        for (FrontendContext window : windows) {
            hostNames.add(window.getSessionInfo().getHost());
        }

        updateMessage(hostNames.size() > 1);
    }

    /**
     * messageLabel must already exist from addMessageLabel before this runs.
     */
    private void updateMessage(boolean differentHosts) {
        StringBuilder text = new StringBuilder();
        if (differentHosts) {
            text.append(CommonMessages.getText("remote.vm.target.multiple.windows", "<b>The selected execution site was found in multiple open windows.</b>"));
        } else {
            text.append(CommonMessages.getText("remote.vm.target.multiple.windows.same.vm", "<b>Multiple windows are open for the same remote VM.</b> It is recommended to only keep one window open for any VM in order to avoid this dialog."));
        }
        text.append("<br/><br/>");
        text.append(CommonMessages.getString("remote.vm.target.window.selection.label"));
        messageLabel.setText(text.toString());
    }

    private static class WindowCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            FrontendContext context = (FrontendContext) value;
            // The title string is passed as the value, so the default renderer uses it as the text
            // and clears its icon, which is why the window icon is set afterwards.
            super.getListCellRendererComponent(list, context.getWindowTitle(), index, isSelected, cellHasFocus);
            setIcon(context.getIcon());
            return this;
        }
    }
}
