/*
 * Draws each file list cell with the search renderer's text, then sets an icon. The icon is the
 * file chooser's icon when the path, after the owner's normalization and canonicalization, names
 * an existing file, and the shared error icon otherwise.
 */
package com.welneria.framework.gui.list.selection;

import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JList;

class FileCellRenderer extends SearchListCellRenderer {

    final FileListView owner;
    FileCellRenderer(FileListView owner) {
        this.owner = owner;
    }

    @Override
    public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
        // Only selected cells paint a background.
        setOpaque(isSelected);

        File file;
        if (value instanceof File) {
            file = (File)value;
        } else {
            // Non-File values are taken to be path strings; any other type fails the cast.
            file = new File((String)value);
        }
        file = owner.normalizeFile(file);
        try {
            file = file.getCanonicalFile();
            if (!file.exists()) {
                file = null;
            }
        } catch (IOException ex) {
            file = null;
        }

        Icon icon;
        if (file != null) {
            icon = owner.getFileChooser().getIcon(file);
        } else {
            icon = FileListView.errorIcon;
        }
        setIcon(icon);
        return this;
    }
}
