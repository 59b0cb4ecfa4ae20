/*
 * Base page for picking a script file or directory through a text field, a browse dialog or a
 * console prompt; subclasses supply the texts, the file filter, the chooser type and optional
 * checks. Both the browse path and the console path pass a picked file through acceptFile and then
 * the optional ScriptFileResolver before writing it to pathField. The resolver may return a
 * different file or return null to reject it. Next proceeds only when the field names an existing
 * file. lastDirectory is static, so every page built on this class shares the folder last chosen
 * in a browse dialog.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.MultiLineLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.AbstractFileSystemChooser;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.FileSystemChooserType;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public abstract class ScriptFileChooser extends WizardPage {
    public static final String FILE_COMPONENT_NAME = "file";

    /**
     * Shared by all instances and null until the first browse resolves a starting folder.
     */
    private static File lastDirectory = null;

    private JTextField pathField;
    private JButton browseButton;
    /**
     * Optional; while it is null, picked files go to the field unchanged.
     */
    private ScriptFileResolver validator;

    public ScriptFileChooser(WizardContext wizardContext, String id) {
        super(wizardContext, id);
    }

    /**
     * Returns the file to use, which may differ from the one given, or null to reject it; console
     * is null when the call comes from the browse dialog.
     */
    public interface ScriptFileResolver {
        File validateFile(File file, Console console);
    }

    public void setValidator(ScriptFileResolver validator) {
        this.validator = validator;
    }

    public File getSelectedFile() {
        // The text is trimmed; an empty field gives new File(""), whose exists() is false, so Next
        // then shows the error message.
        return new File(pathField.getText().trim());
    }

    public void clearPath() {
        pathField.setText("");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // The browse button shares this listener with the base class's buttons, so the event
        // source decides the action.
        if (source == browseButton) {
            showChooser();
        } else if (source == nextButton) {
            // Only existence is checked, so a directory path also passes.
            if (getSelectedFile().exists()) {
                super.actionPerformed(e);
            } else {
                DialogUtil.showMessage(getWizard(), getErrorMessage(), null, JOptionPane.ERROR_MESSAGE);
                pathField.requestFocus();
            }
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        pathField = new JTextField("");
        pathField.setName(FILE_COMPONENT_NAME);
        SelectAllUtils.install(pathField);
        new FileIntelliHints(pathField);

        browseButton = ButtonFactory.createBrowseButton();
        // The browse button's preferred height is matched to the field's so that both sit level in
        // the split row.
        Dimension preferredSize = browseButton.getPreferredSize();
        preferredSize.height = pathField.getPreferredSize().height;
        browseButton.setPreferredSize(preferredSize);
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        browseButton.addActionListener(this);
    }

    @Override
    public JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para"));

        panel.add(new MultiLineLabel(getLabelText()), "growx");
        panel.add(pathField, "growx, split");
        panel.add(browseButton, "gapleft 0, wrap");

        return panel;
    }

    protected abstract String getLabelText();

    protected abstract String getDirectoryTitle();

    protected abstract String getFileTitle();

    protected abstract String getPromptText();

    protected abstract String getErrorMessage();

    protected abstract boolean useDirectoryTitle();

    protected abstract MultiFileFilter getFileFilter();

    protected FileSystemChooserType getChooserType() {
        return FileSystemChooserType.FILES;
    }

    protected boolean acceptFile(File file, Console console) {
        return true;
    }

    private void showChooser() {
        // The start folder is resolved only while lastDirectory is null. With a blank field and
        // useWorkingDirectoryByDefault, the canonical working directory is used. If canonicalizing
        // fails, lastDirectory stays null and the next browse tries again. Otherwise the field
        // text is used as it stands, even when it is blank.
        if (lastDirectory == null) {
            if (pathField.getText().trim().length() == 0 && FrontendApplication.useWorkingDirectoryByDefault()) {
                // no path entered yet: start in the working directory
                try {
                    lastDirectory = new File(".").getCanonicalFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                lastDirectory = new File(pathField.getText());
            }
        }

        AbstractFileSystemChooser chooser;
        // DIRECTORIES gets a directory chooser without a filter; any other type gets a file
        // chooser with the subclass's filter.
        if (getChooserType() == FileSystemChooserType.DIRECTORIES) {
            chooser = DirectoryChooser.create();
        } else {
            chooser = FileChooser.create().addFileFilter(getFileFilter());
        }

        chooser.parent(getWizard())
                .currentDirectory(lastDirectory)
                .approveButtonText(Messages.getString("choose.action"))
                .fileHidingEnabled(false);

        if (useDirectoryTitle()) {
            chooser.title(getDirectoryTitle());
        } else {
            chooser.title(getFileTitle());
        }

        // select() reports whether the user approved, and only the first selected item is used.
        if (chooser.select()) {
            File file = (File) chooser.iterator().next();

            if (acceptFile(file, null)) {
                // The folder is remembered before the validator runs, so it is kept even when the
                // validator rejects the file; a directory is remembered itself and a file by its
                // parent.
                lastDirectory = file.isDirectory() ? file : file.getParentFile();

                if (validator != null) {
                    file = validator.validateFile(file, null);
                }

                // A null from the validator leaves the field as it was.
                if (file != null) {
                    pathField.setText(file.toString());
                }
            }
        }
    }

    @Override
    public boolean handleConsole(Console console) throws UserCanceledException {
        onBeforePrompt(console);

        File file = null;

        // The prompt repeats while file is null, which happens for empty input, for a null from
        // the validator, and for a path that does not exist, in which case the error message is
        // printed first.
        do {
            console.println();

            String input = console.askString(getPromptText(), null);

            if (input.length() > 0) {
                file = new File(input);

                if (acceptFile(file, console)) {
                    if (validator != null) {
                        file = validator.validateFile(file, console);
                    }

                    if (file != null) {
                        if (!file.exists()) {
                            console.println(getErrorMessage());

                            file = null;
                        } else {
                            pathField.setText(file.toString());
                        }
                    }
                }
            }
        } while (file == null);

        // The result of the subclass's final check becomes the page's console result.
        return validateAfterPrompt(console);
    }

    /**
     * Hooks for subclasses: by default nothing runs before the prompt, and the check after it
     * returns true.
     */
    protected void onBeforePrompt(Console console) {
    }

    protected boolean validateAfterPrompt(Console console) throws UserCanceledException {
        return true;
    }
}
