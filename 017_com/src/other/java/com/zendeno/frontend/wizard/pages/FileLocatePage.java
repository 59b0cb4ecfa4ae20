/*
 * Base for wizard pages that ask the user for one file path, either in a text field with a Browse
 * button or as a typed answer in console mode. Subclasses supply the wording, the file filter and
 * whether an open dialog is used, and may veto a choice through acceptSelection. An optional
 * FileProcessor can replace or drop the chosen file before it lands in the text field. The OK
 * button only advances when getFile() names an existing path. The chooser's start directory is a
 * static field, so every page built on this class shares it.
 */
package com.zendeno.frontend.wizard.pages;

import com.welneria.framework.gui.ButtonFactory;
import com.commons.lib.swing.FileChooser;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.wizard.integration.WizardContext;
import com.zendeno.frontend.wizard.integration.WizardPage;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public abstract class FileLocatePage extends WizardPage
{

    private final static String locatePrefix = "Please locate ";
    private final static String locateSuffix = " below.";

    /**
     * Static, so a directory browsed on one locate page becomes the start directory on the next.
     * It is set on the first browse and updated after every approved and accepted choice.
     */
    private static File lastDirectory = null;

    private JTextField pathField;
    private JButton browseButton;

    public FileLocatePage(WizardContext context, String className) {
        super(context, className);
    }

    /**
     * Lets callers map the picked file to another file; returning null leaves the path field
     * unchanged. The console argument is null when called from the GUI chooser.
     */
    public interface FileProcessor {
        File process(File selectedFile, Console console);
    }

    private FileProcessor fileProcessor;

    public void setFileProcessor(FileProcessor fileProcessor) {
        this.fileProcessor = fileProcessor;
    }

    /**
     * Trimmed so stray spaces typed around a path don't make an existing file look missing in the
     * OK check.
     */
    public File getFile() {
        return new File(pathField.getText().trim());
    }

    public void clearPath() {
        pathField.setText("");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        if (src == browseButton) {
            chooseFile();
        }
        else if (src == okButton) {
            // Blocks the page from advancing on an empty or non-existent path and puts focus back
            // on the field.
            if (getFile().exists()) {
                super.actionPerformed(e);
            } else {
                FrontendApplication.showMessage(getContext(), "Please select a valid " + getScriptDescription(false) + ".", JOptionPane.ERROR_MESSAGE);
                pathField.requestFocus();
            }
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected String getTitle() {
        return "Locate " + getScriptDescription(true);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        pathField = new JTextField("");
        SelectAllUtils.install(pathField);

        new FileIntelliHints(pathField);

        browseButton = ButtonFactory.createBrowseButton();
        Dimension size = browseButton.getPreferredSize();
        // Only the height is copied, so the button keeps its own width but lines up with the text
        // field in the same row.
        size.height = pathField.getPreferredSize().height;
        browseButton.setPreferredSize(size);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        browseButton.addActionListener(this);
    }

    @Override
    protected void layoutComponents(GridBagConstraints gc) {
        addDescription(locatePrefix + getTargetDescription(true) + locateSuffix + "\n", gc);

        gc.gridwidth = 1;
        gc.anchor = GridBagConstraints.WEST;

        // The field has no right inset so it sits close to the Browse button; the inset is then
        // set to 5 for the button and for what follows.
        gc.insets.right = 0;
        add(pathField, gc);
        gc.insets.right = 5;
        gc.gridx = 1;

        gc.weightx = 0;
        gc.fill = GridBagConstraints.NONE;
        add(browseButton, gc);

        // Restores full-width, stretching constraints on the next row, so subclass layout code
        // that runs after this starts from a clean two-column row.
        gc.gridwidth = 2;
        gc.weightx = 1;
        gc.gridx = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridy++;
    }

    protected abstract String getScriptDescription(boolean withArticle);

    protected abstract String getTargetDescription(boolean withArticle);

    protected abstract boolean isOpenDialog();

    protected abstract FileFilter createFileFilter();

    @Override
    protected int getLayoutColumns() {
        return 2;
    }

    protected int getFileSelectionMode() {
        return JFileChooser.FILES_ONLY;
    }

    /**
     * Hook for subclasses to reject a picked file; the console is null in GUI mode, so an override
     * must handle both cases.
     */
    protected boolean acceptSelection(File selectedFile, Console console) {
        return true;
    }

    private void chooseFile() {
        // Picks the initial directory once. An empty field plus the prefer-current-directory
        // setting gives the canonical working directory; otherwise the field text, possibly empty,
        // is used.
        if (lastDirectory == null) {
            String s = pathField.getText().trim();
            if (s.length() == 0 && FrontendApplication.isPreferCurrentDirectory())
            {
                try {
                    lastDirectory = new File(".").getCanonicalFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else {
                lastDirectory = new File(pathField.getText());
            }
        }
        
        JFileChooser fileChooser = new FileChooser(lastDirectory);
        // Lets the chooser step into bundle directories under the macOS look and feel instead of
        // treating them as files.
        fileChooser.putClientProperty("JFileChooser.packageIsTraversable", "always");

        FileFilter fileFilter = createFileFilter();
        if (fileFilter != null) {
            fileChooser.setFileFilter(fileFilter);
        }

        fileChooser.setFileSelectionMode(getFileSelectionMode());

        int r;
        if (isOpenDialog()) {
            fileChooser.setDialogTitle("Locate " + getTargetDescription(false));
            r = fileChooser.showOpenDialog(getContext());
        } else {
            fileChooser.setDialogTitle("Choose " + getTargetDescription(false));
            r = fileChooser.showDialog(getContext(), "Choose");
        }

        if (r == JFileChooser.APPROVE_OPTION) {
            // A rejected choice returns before lastDirectory is updated, so the next browse still
            // starts where the previous accepted one did.
            if (!acceptSelection(fileChooser.getSelectedFile(), null)) {
                return;
            }
            lastDirectory = fileChooser.getCurrentDirectory();
            File selectedFile = fileChooser.getSelectedFile();
            File result = selectedFile;
            if (fileProcessor != null) {
                result = fileProcessor.process(selectedFile, null);
            }
            if (result != null) {
                pathField.setText(result.toString());
            }
        }
    }

    @Override
    public boolean runInConsole(Console console) throws UserCanceledException {
        beforeConsoleInput(console);

        File file = null;
        do {
            console.println();
            String path = console.askString("Please enter " + getTargetDescription(true), null);
            // An empty answer leaves file null, so the loop asks again.
            if (path.length() > 0) {
                file = new File(path);
                if (acceptSelection(file, console)) {
                    if (fileProcessor != null) {
                        file = fileProcessor.process(file, console);
                    }
                    if (file != null) {
                        // A processor result of null, or a path that does not exist, leaves file
                        // null and repeats the question. Only an existing file is written into
                        // pathField, the same field getFile() reads.
                        if (!file.exists()) {
                            console.println("Please select a valid " + getScriptDescription(false));
                            file = null;
                        } else {
                            pathField.setText(file.toString());
                        }
                    }
                }
            }
        } while (file == null);

        return finishConsoleInput(console);
    }

    protected void beforeConsoleInput(Console console) {
    }

    protected boolean finishConsoleInput(Console console) throws UserCanceledException {
        return true;
    }
}
