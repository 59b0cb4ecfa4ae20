/*
 * Cell editor for a Javadoc location in a JDK table. Its ellipsis button opens a popup that either
 * asks for an http or https URL in an input dialog or lets the user choose a directory through the
 * table model. onTableAttached must run first, because both actions and getSelectedUrl use the
 * owner model it captures. Any non-null result replaces the field text, which is then selected and
 * focused. The copy key stroke on the focused field opens the same menu.
 */
package com.welneria.b.b.javadoc;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.InputDialog;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.PopupMenuButton;
import com.welneria.framework.gui.grid.table.ConfigTreeTable;
import com.welneria.framework.gui.render.ButtonBarCellEditor;
import com.welneria.codeeditor.EditorMessages;
import com.jidesoft.grid.EditorContext;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class JavadocEditor extends ButtonBarCellEditor {

    public static final EditorContext JAVADOC_DIRECTORY_CONTEXT = new EditorContext("javadocDirectory");

    /**
     * Table model of the attached table, set only in onTableAttached.
     */
    private JdkTableModel<?> owner;

    @Override
    protected void onTableAttached(JTable table) {
        super.onTableAttached(table);
        // Assumes a ConfigTreeTable whose updateRowDisplay result is a JdkTableModel; any other
        // table fails with a ClassCastException here.
        owner = (JdkTableModel<?>) ((ConfigTreeTable) table).updateRowDisplay();
    }

    /**
     * No components on the west side; only the east popup button is added.
     */
    @Override
    protected void addWestComponents(List<JComponent> toolbarButtons) {
    }

    @Override
    protected void addEastComponents(List<JComponent> toolbarButtons) {
        DefaultPopupMenu menu = new DefaultPopupMenu();
        menu.add(new AbstractAction() {
            {
                putValue(NAME, EditorMessages.getString("javadoc.url.action"));
            }
            @Override
            public void actionPerformed(ActionEvent e) {
                String current = getSelectedUrl();
                String result = new InputDialog(BaseFrame.getActiveWindow())
                    .title(EditorMessages.getString("javadoc.api.url.title")).initialValue(current)
                    .label(EditorMessages.getString("javadoc.api.url.label")).validator((asset, context) -> {
                        boolean valid = asset.startsWith("http://") || asset.startsWith("https://");
                        if (!valid) Dialogs.getInstance().showMessage(owner, EditorMessages.getString("invalid.url.alert"), EditorMessages.getString("invalid.url.message"), JOptionPane.ERROR_MESSAGE);
                        return valid;
                    }).show();
                applySelection(result);
            }
        });
        menu.add(new AbstractAction() {
            {
                putValue(NAME, EditorMessages.getString("javadoc.directory.action"));
            }
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser starts from the current field text as a file; a null result leaves
                // the field unchanged.
                String directory = owner.chooseDirectory(new File(_textField.getText()), EditorMessages.getString("choose.javadoc.dir.title"));
                applySelection(directory);
            }
        });

        final PopupMenuButton toolbarButton = new PopupMenuButton(CommonIcons.ellipsisIcon, menu);
        // The tooltip names the same copyKeyStroke that is registered below.
        toolbarButton.setToolTipText(EditorMessages.getString("javadoc.choose.description") + KeyBindings.toDisplayString(copyKeyStroke));
        toolbarButtons.add(toolbarButton);

        // While the text field has focus, the copy key stroke clicks the button and so opens the
        // menu without the mouse.
        KeyBindings.register(JComponent.WHEN_FOCUSED, toolbarButton, getTextField(), keyEvent -> {
            toolbarButton.doClick();
        }, copyKeyStroke.getKeyCode(), copyKeyStroke.getModifiers());
    }

    /**
     * null means no choice was made, and the field is left as it is.
     */
    private void applySelection(String result) {
        if (result != null) {
            _textField.setText(result);
            selectAllAndFocus();
        }
    }

    /**
     * Initial dialog value taken from the row being edited; empty when getRow returns null.
     */
    private String getSelectedUrl() {
        JdkRow row = owner.getRow(owner.getTable().getEditingRow());
        if (row != null) {
            return row.getVersion();
        }
        return "";
    }
}
