package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.OkCancelDialog;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal dialog that lets the user pick one of several items, for example the session window in
 * which an execution site is shown. Windows are listed by their title.
 */
public class ItemPickerDialog extends OkCancelDialog {
    private static final int WIDTH = 400;
    private static final int HEIGHT = 300;

    private DefaultListModel listModel;
    private JList list;
    private boolean cancelled = true;

    public ItemPickerDialog(AppFrame owner) {
        super(owner);
        buildDialog();
    }

    /**
     * Replaces the listed items and selects the first one.
     */
    public void setItems(List items) {
        listModel.clear();
        for (Object item : items) {
            listModel.addElement(item);
        }
        if (!items.isEmpty()) {
            list.setSelectedIndex(0);
        }
    }

    public Object getSelectedItem() {
        return list.getSelectedValue();
    }

    /**
     * True unless the dialog was last closed with OK and an item selected.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            cancelled = true;
        }
        super.setVisible(visible);
    }

    @Override
    protected void confirm() {
        cancelled = list.getSelectedValue() == null;
        super.confirm();
    }

    @Override
    protected String getHelpKey() {
        return null;
    }

    @Override
    protected String getDialogTitle2() {
        return "Select a session";
    }

    @Override
    protected JComponent createContent() {
        listModel = new DefaultListModel();
        list = new JList(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Object text = value instanceof Frame ? ((Frame) value).getTitle() : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        // A double click picks the item like OK does.
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    confirm();
                }
            }
        });
        return new JScrollPane(list);
    }

    @Override
    protected int getContentWidth() {
        return WIDTH;
    }

    @Override
    protected int getContentHeight() {
        return HEIGHT;
    }
}
