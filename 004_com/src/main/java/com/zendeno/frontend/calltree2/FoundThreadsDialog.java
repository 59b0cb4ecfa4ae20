/*
 * Shows a list of threads from which the user picks one, with an icon on each row and an optional
 * message label in the edit panel. Searching and multiple selection are switched off, so at most
 * one thread can be selected.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.GuiHelper;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.SelectionListDialog;
import javax.swing.DefaultListCellRenderer;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.threads.ThreadDisplay;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JPanel;

public class FoundThreadsDialog extends SelectionListDialog<ThreadInfo2> {
    private String message;

    /**
     * The message may be null, in which case fillEditPanel adds no label.
     */
    public FoundThreadsDialog(BaseFrame owner, String settingsName, String message) {
        super(owner, null, FrontendMessages.getMessage("found.threads.title"), settingsName, 600, 400);

        // Assigned before init() is called, because fillEditPanel reads this field.
        this.message = message;

        init();
        getOkButton().setText(FrontendMessages.getMessage("show.thread.action"));
    }

    @Override
    protected boolean isSearchable() {
        return false;
    }

    @Override
    protected boolean isMultipleSelection() {
        return false;
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();

        GuiHelper.installCellRenderer(getList(), new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                // The super call sets the row's text and selection colours; only the icon is
                // replaced, chosen by ThreadDisplay from the row's value, and the renderer itself
                // is returned as the row component.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                setIcon(ThreadDisplay.getIcon(value));

                return this;
            }
        });
    }

    @Override
    protected void fillEditPanel(JPanel editPanel) {
        super.fillEditPanel(editPanel);

        if (message != null) {
            MessageLabel label = new MessageLabel(message);

            editPanel.add(label, "spanx, growx");
        }
    }
}
