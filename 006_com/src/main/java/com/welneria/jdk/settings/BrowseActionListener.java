package com.welneria.jdk.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * Action listener for the browse button of a directory editor.
 */
class BrowseActionListener
    implements ActionListener
{
    final JdkEditorBase editor;

    /**
     * Constructor.
     *
     * @param editor the editor
     */
    BrowseActionListener(JdkEditorBase editor)
    {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The chooser opens at the cell's current text, or the last used location if the text is
        // empty or the file has no length.
        String home = editor.table.chooseDirectory(new File(editor.getTextField().getText()),
                                                     editor.getChooserTitle());

        if (home != null)
        {
            editor.getTextField().setText(home);
            editor.focusAndSelectAll();
        }
    }
}
