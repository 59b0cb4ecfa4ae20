/*
 * Cell editor for a filter's class or package name that adds a button opening a chooser over the
 * session's class path. A chosen name fills the text field and the edit is committed at once. The
 * owning FilterDefinePanel, looked up in setTable, supplies the class path and the settings view
 * the chooser is built on.
 */
package com.zendeno.frontend.filters.ui;

import com.zendeno.frontend.FrontendUtil;

import com.app.base.dialogs.PathChooserDialog;
import com.welneria.framework.gui.cell.CellEditorBase;
import com.grid.tree.ExpandableTable;
import com.jidesoft.grid.EditorContext;
import com.zendeno.frontend.sessions.settings.ClassPathUtils;
import com.zendeno.frontend.sessions.filters.FilterDefinePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

public class PackageOrClassEditor extends CellEditorBase {
    public static final EditorContext PACKAGE_OR_CLASS = new EditorContext("packageOrClass");
    private static final String SETTINGS_KEY = "zendeno.sessions.filters.settings";

    private FilterDefinePanel filterPanel;
    private PathChooserDialog chooser;

    protected void setTable(JTable table) {
        super.setTable(table);

        // The table must be an ExpandableTable whose owner's target is a FilterDefinePanel, or
        // these casts throw; chooseClass relies on filterPanel being set here.
        ExpandableTable expTable = (ExpandableTable)table;
        filterPanel = (FilterDefinePanel)expTable.getOwner().getTarget();
    }

    protected void addLeadingComponents(List<JComponent> components) {
        // nothing
    }

    protected void addTrailingComponents(List<JComponent> components) {
        components.add(createButton(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String what = chooseClass();
                    // null means no path was selected or the class path was empty, so the cell
                    // keeps its current text.
                    if(what != null) {
                        _textField.setText(what);
                        commitEdit();
                    }
                }
            }, "Choose class or package from class path", chooseIcon));
    }

    private String chooseClass() {
        List classPath = filterPanel.getClassPath();
        if(classPath.isEmpty()) {
            FrontendUtil.showMessage(
                    filterPanel,
                    "The class path of the current session is empty.\n\n" +
                            "Please configure the class path in the application settings.",
                    3);
            return null;
        }
        // The dialog is built on first use and then reused; its source is reset on every call so
        // the current class path is always shown.
        if(chooser == null) {
            String header = "Packages and classes in your configured class path:";
            chooser = PathChooserDialog.create(filterPanel.getSettings().getView(), header, true, SETTINGS_KEY);
        }

        chooser.setSource(ClassPathUtils.toSources(classPath));
        chooser.setVisible(true);

        String className = chooser.getSelectedPath();

        // Slashes become dots, e.g. "com/foo/Bar" is returned as "com.foo.Bar".
        if(className != null) {
            return className.replace('/', '.');
        } else {
            return null;
        }
    }
}
