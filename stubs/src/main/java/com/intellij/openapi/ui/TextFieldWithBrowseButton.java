// Stand-in for the IDE's text field with a browse button, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextFieldWithBrowseButton extends JPanel {
    private final JTextField textField = new JTextField();
    private final JButton button = new JButton("...");

    public TextFieldWithBrowseButton() {
        super(new BorderLayout());
        add(textField, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    public JTextField getTextField() {
        return textField;
    }

    public void setEditable(boolean editable) {
        textField.setEditable(editable);
    }

    public void addActionListener(ActionListener listener) {
        button.addActionListener(listener);
    }

    /** The browse button lets the user choose a file or folder and puts its path into the field. */
    public void addBrowseFolderListener(String title, String description, Project project, FileChooserDescriptor descriptor) {
        descriptor.setTitle(title);
        descriptor.setDescription(description);
        button.addActionListener(e -> {
            VirtualFile current = LocalFileSystem.getInstance().findFileByIoFile(new File(getText()));
            VirtualFile[] files = FileChooser.chooseFiles(project, descriptor, current);
            if (files.length > 0) {
                setText(files[0].getPresentableUrl());
            }
        });
    }
}
