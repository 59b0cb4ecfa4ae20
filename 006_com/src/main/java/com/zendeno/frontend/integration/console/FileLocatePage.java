/*
 * Asks for an existing file or directory, either through a path field with a browse dialog in the
 * GUI or through repeated prompts in console mode. Subclasses supply the wording, the file filter,
 * the dialog type and an optional acceptance check. An optional ScriptResolver can replace the
 * chosen file before it is written into the path field. That field holds the answer: the browse
 * dialog and the console loop write to it, and getSelectedFile and the Next check read from it.
 * The last browsed directory is static, so every page of this type shares it.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.FileDialogs;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

public abstract class FileLocatePage extends WizardPage {
    private static final String PROMPT_PREFIX = "Please locate ";
    private static final String PROMPT_SUFFIX = " below.";
    /**
     * Shared by all instances, so a later page opens its browser where the previous one left off;
     * it stays null until the first browse.
     */
    private static File lastDirectory = null;
    private JTextField pathField;
    private JButton browseButton;
    /**
     * May stay null, in which case chosen files are used as they are.
     */
    private ScriptResolver fileResolver;

    public FileLocatePage(WizardContext parent, String title) {
        super(parent, title);
    }

    public void setFileResolver(ScriptResolver fileResolver) {
        this.fileResolver = fileResolver;
    }

    /**
     * Builds a fresh File from the trimmed field text on each call, so paths typed by hand are
     * picked up.
     */
    public File getSelectedFile() {
        return new File(pathField.getText().trim());
    }

    public void clearPath() {
        pathField.setText("");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == browseButton) {
            browseFile();
        } else if (source == nextButton) {
            // Next goes ahead only when the path exists on disk; otherwise the message is shown
            // and focus returns to the field, so the wizard stays here.
            if (getSelectedFile().exists()) {
                super.actionPerformed(e);
            } else {
                FrontendUtil.showMessage(getContext(), "Please select a valid " + getLocateNoun(false) + ".", 0);
                pathField.requestFocus();
            }
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected String getTitle() {
        return "Locate " + getLocateNoun(true);
    }

    @Override
    protected void initialize() {
        super.initialize();
        pathField = new JTextField("");
        pathField.setName("file");
        SelectAllUtils.install(pathField);
        new FileIntelliHints(pathField);
        browseButton = FileDialogs.createBrowseButton();
        Dimension preferredSize = browseButton.getPreferredSize();
        // The browse button takes the text field's height so that both line up in the shared cell;
        // its width keeps its preferred value.
        preferredSize.height = pathField.getPreferredSize().height;
        browseButton.setPreferredSize(preferredSize);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Sends browse clicks to actionPerformed, which dispatches on the event source.
        browseButton.addActionListener(this);
    }

    @Override
    public JPanel createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para"));
        panel.add(new WrappingTextLabel(PROMPT_PREFIX + getFileLabel(true) + PROMPT_SUFFIX), "growx");
        // "split" puts the field and the button in one cell, and gapleft 0 joins them.
        panel.add(pathField, "growx, split");
        panel.add(browseButton, "gapleft 0, wrap");
        return panel;
    }

    /**
     * Called with true for the page title and with false in the invalid-file messages.
     */
    protected abstract String getLocateNoun(boolean withArticle);

    /**
     * Called with true in the "Please locate" and "Please enter" prompts and with false in the
     * dialog titles.
     */
    protected abstract String getFileLabel(boolean withArticle);

    /**
     * True opens a standard open dialog titled Locate; false opens a dialog with a Choose button.
     */
    protected abstract boolean isLocateMode();

    /**
     * May return null, which leaves the chooser without a filter.
     */
    protected abstract FileFilter getFileFilter();

    protected int getSelectionMode() {
        return JFileChooser.FILES_ONLY;
    }

    /**
     * Called with a null console from the browse dialog and with the real console from runConsole;
     * when the browse dialog gets false, it discards the choice without touching the path field.
     */
    protected boolean isAcceptable(File file, Console con) {
        return true;
    }

    private void browseFile() {
        // The starting directory is worked out only once, after which the shared lastDirectory is
        // reused even if the field text changes. In screencast mode with an empty field, the
        // canonical working directory is used, and if resolving it fails, lastDirectory stays
        // null. Otherwise the raw field text becomes the start.
        if (lastDirectory == null) {
            if (pathField.getText().trim().length() == 0 && FrontendApplication.isScreencast()) {
                try {
                    lastDirectory = new File(".").getCanonicalFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                lastDirectory = new File(pathField.getText());
            }
        }

        JFileChooser fileBrowser = new AppFileChooser(lastDirectory);
        // Lets the macOS look and feel open package bundles as ordinary directories.
        fileBrowser.putClientProperty("JFileChooser.packageIsTraversable", "always");
        FileFilter fileFilter = getFileFilter();
        if (fileFilter != null) {
            fileBrowser.setFileFilter(fileFilter);
        }
        fileBrowser.setFileSelectionMode(getSelectionMode());

        int result;
        if (isLocateMode()) {
            fileBrowser.setDialogTitle("Locate " + getFileLabel(false));
            result = fileBrowser.showOpenDialog(this.getContext());
        } else {
            fileBrowser.setDialogTitle("Choose " + getFileLabel(false));
            result = fileBrowser.showDialog(getContext(), "Choose");
        }
        if (result == JFileChooser.APPROVE_OPTION) {
            // A rejected file leaves lastDirectory unchanged, so the next browse starts where this
            // one did.
            if (!isAcceptable(fileBrowser.getSelectedFile(), null)) {
                return;
            }
            lastDirectory = fileBrowser.getCurrentDirectory();
            File selectedFile = fileBrowser.getSelectedFile();
            // The resolver may substitute another file or return null, and null keeps the current
            // field text.
            if (fileResolver != null) {
                selectedFile = fileResolver.resolve(selectedFile, null);
            }
            if (selectedFile != null) {
                pathField.setText(selectedFile.toString());
            }
        }
    }

    @Override
    public boolean runConsole(Console con) throws UserCanceledException {
        printHint(con);

        File selectedFile = null;
        // Empty input, a resolver that returns null, and a resolved path that does not exist all
        // keep selectedFile null, so the question is asked again; for example, a typo in the path
        // prints the invalid message and prompts once more.
        do {
            con.println();
            String input = con.askString("Please enter " + getFileLabel(true), null);
            if (input.length() > 0) {
                selectedFile = new File(input);
                if (isAcceptable(selectedFile, con)) {
                    if (fileResolver != null) {
                        selectedFile = fileResolver.resolve(selectedFile, con);
                    }
                    if (selectedFile != null) {
                        if (!selectedFile.exists()) {
                            con.println("Please select a valid " + getLocateNoun(false));
                            selectedFile = null;
                        } else {
                            // Only an existing file reaches the path field, which getSelectedFile
                            // later reads.
                            pathField.setText(selectedFile.toString());
                        }
                    }
                }
            }
        } while (selectedFile == null);

        // The result of confirmSelection becomes the page's console result, so a subclass can add
        // a follow-up question there.
        return confirmSelection(con);
    }

    /**
     * Printed once before the first prompt; it does nothing by default.
     */
    protected void printHint(Console con) {
    }

    protected boolean confirmSelection(Console con) throws UserCanceledException {
        return true;
    }
}
