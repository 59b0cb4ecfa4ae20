/*
 * Asks the user to pick one main window from a list that shows each window's display title and
 * frame icon. setWindows fills the list and then picks the explanatory message by counting
 * distinct session identifiers among the windows. The message goes into the label created in
 * addMessage, so setWindows relies on the dialog content having been built first.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.CellRenderer;
import com.welneria.framework.gui.MultilineLabel;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.SelectionDialog;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

import java.awt.Component;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JList;
import javax.swing.JPanel;

public class TargetWindowChooser extends SelectionDialog<MainWindow>
{
    private static final int DIALOG_WIDTH = 500;
    private static final int DIALOG_HEIGHT = 400;

    private MultilineLabel messageLabel;

    public TargetWindowChooser(BaseFrame owner)
    {
        // No explanatory text is set here; setWindows supplies it once the windows are known.
        super(owner, null, FrontendMessages.getMessage("select.target.window.title"), "", DIALOG_WIDTH, DIALOG_HEIGHT);
    }

    /**
     * Together with allowsMultiple below, this forbids both an empty selection and a selection of
     * several windows.
     */
    @Override
    protected boolean allowsNoSelection()
    {
        return false;
    }

    @Override
    protected void init()
    {
        super.init();

        getList().setCellRenderer(new WindowListCellRenderer());
    }

    @Override
    protected boolean allowsMultiple()
    {
        return false;
    }

    @Override
    protected String getColumnConstraints()
    {
        return "[]";
    }

    @Override
    protected void addMessage(JPanel contentPanel)
    {
        messageLabel = new MultilineLabel();
        contentPanel.add(messageLabel, "newline, growx, gapbottom unrel");
    }

    /**
     * Expects MainWindow values only, since the list renderer casts every entry to MainWindow.
     */
    @Override
    public void setWindows(List<MainWindow> windows)
    {
        super.setWindows(windows);

        // Collect the distinct session identifiers of the windows
        Set identifiers = new HashSet<>();
        // Identifiers are compared with equals and hashCode of whatever getIdentifier returns, so
        // equal identifiers count once.
        for (MainWindow window : windows)
            identifiers.add(window.getSessionConfig().getIdentifier());
        // Example: two windows with identifiers A and A give a set of size 1 and the same-VM
        // message; A and B give size 2 and the multiple-windows message.
        updateMessage(identifiers.size() > 1);
    }

    private void updateMessage(boolean multipleIdentifiers)
    {
        StringBuilder message = new StringBuilder();
        if (multipleIdentifiers)
        {
            message.append(FrontendMessages.getHtml("remote.vm.target.multiple.windows",
                    "<b>The selected execution site was found in multiple open windows.</b>"));
        }
        else
        {
            message.append(FrontendMessages.getHtml("remote.vm.target.multiple.windows.same.vm",
                    "<b>Multiple windows are open for the same remote VM.</b>"
                            + " It is recommended to only keep one window open for any VM in order to avoid this dialog."));
        }

        // Two line breaks separate the reason from the selection prompt in the HTML text.
        message.append("<br/><br/>");
        message.append(FrontendMessages.getMessage("remote.vm.target.window.selection.label"));

        messageLabel.setText(message.toString());
    }

    /**
     * Passes the window's display title as the cell value to the base renderer and then sets the
     * window's frame icon, so every list value must be a MainWindow.
     */
    private static class WindowListCellRenderer extends CellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            MainWindow window = (MainWindow) value;
            super.getListCellRendererComponent(list, window.getDisplayTitle(), index, isSelected, cellHasFocus);
            setIcon(window.getFrameIcon());
            return this;
        }
    }
}
