/*
 * Provides an abstract wizard page that takes a path in a text field, filled by hand or through an
 * ellipsis browse button. Subclasses supply the target wording, the dialog type and the filter,
 * and may override the selection mode and an acceptance check. Browsing opens a chooser in a
 * directory shared by all pages. An approved file can be rewritten by the transformer before it is
 * put in the field. Next passes the event on only when the entered path exists.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.ButtonUtils;
import com.welneria.framework.gui.AppFileChooser;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;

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

public abstract class FileChooserPage extends IntegrationItem {
    // Maps the file picked in the chooser to the path shown in the text field
    public interface FileTransformer {
        /**
         * May return null, in which case the text field keeps its previous content.
         */
        File transform(File file);
    }
    
    private static final String LOCATE_PREFIX = "Please locate ";
    private static final String LOCATE_SUFFIX = " below.";

    /**
     * Static, so every page instance reuses the directory of the last approved choice.
     */
    private static File lastDirectory = null;

    private JTextField pathField;
    private JButton browseButton;

    private FileTransformer transformer;

    public FileChooserPage(WizardDialog wizard, String className) {
        super(wizard, className);
    }

    public void setTransformer(FileTransformer transformer) {
        this.transformer = transformer;
    }

    /**
     * The text is trimmed; an empty field gives new File(""), which fails the exists check on
     * Next.
     */
    public File getSelectedPath() {
        return new File(pathField.getText().trim());
    }

    public void clearPath() {
        pathField.setText("");
    }

    /**
     * A path that does not exist shows a message and refocuses the field without passing the event
     * on; other sources go straight to the base class.
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == browseButton)
            chooseFile();
        else if (source == nextButton) {
            if (getSelectedPath().exists())
                super.actionPerformed(event);
            else {
                FrontendUtil.showMessage(
                        getWizard(),
                        "Please select a valid " + describeTarget(false) + ".",
                        JOptionPane.OK_OPTION);
                pathField.requestFocus();
            }
        }
        else
            super.actionPerformed(event);
    }

    protected String getTitle() {
        return "Locate " + describeTarget(true);
    }

    protected void createComponents() {
        super.createComponents();

        pathField = new JTextField("");
        browseButton = ButtonUtils.createEllipsisButton();

        // The button height is matched to the text field so both line up in one row.
        Dimension size = browseButton.getPreferredSize();
        size.height = pathField.getPreferredSize().height;
        browseButton.setPreferredSize(size);
    }

    protected void addListeners() {
        super.addListeners();
        browseButton.addActionListener(this);
    }

    /**
     * The field sits in column 0, and the button in column 1 without growing. The constraints are
     * then reset to a full-width, horizontally filled new row for whatever subclasses add next.
     */
    protected void layoutComponents(GridBagConstraints c) {
        String text = LOCATE_PREFIX + describeTargetFor(true) + LOCATE_SUFFIX + "\n";
        addDescription(text, c);

        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        c.insets.right = 0;
        add(pathField, c);

        c.insets.right = 5;
        c.gridx = 1;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        add(browseButton, c);

        c.gridwidth = 2;
        c.weightx = 1;
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy++;
    }

    protected abstract String describeTarget(boolean definite);
    protected abstract String describeTargetFor(boolean definite);
    protected abstract boolean isOpenDialog();
    protected abstract FileFilter createFileFilter();

    protected int getColumnCount() {
        return 2;
    }


    /**
     * Default hooks: only files are selectable and every approved file is accepted.
     */
    protected int getFileSelectionMode() {
        return JFileChooser.FILES_ONLY;
    }

    protected boolean isAcceptable(File file) {
        return true;
    }


    /**
     * The start directory is set only on the first browse. In viewlet mode with an empty field it
     * is the canonical working directory; otherwise it is the field text. If canonicalizing fails,
     * it stays null.
     */
    private void chooseFile() {
        if (lastDirectory == null) {
            if (pathField.getText().trim().length() == 0 && FrontendApplication.isViewletMode()) {
                try {
                    lastDirectory = new File(".").getCanonicalFile();
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            else
                lastDirectory = new File(pathField.getText());
        }
        final JFileChooser chooser = new AppFileChooser(lastDirectory);
        chooser.putClientProperty("JFileChooser.packageIsTraversable", "always");

        FileFilter filter = createFileFilter();
        if (filter != null)
            chooser.setFileFilter(filter);

        chooser.setFileSelectionMode(getFileSelectionMode());

        int answer;
        // Open dialogs get the standard open button; otherwise the approve button reads "Choose".
        if (isOpenDialog()) {
            chooser.setDialogTitle("Locate " + describeTargetFor(false));
            answer = chooser.showOpenDialog(getWizard());
        }
        else {
            chooser.setDialogTitle("Choose " + describeTargetFor(false));
            answer = chooser.showDialog(getWizard(), "Choose");
        }
        if (answer == JFileChooser.APPROVE_OPTION) {
            // A rejected file returns early, leaving both the field and the remembered directory
            // unchanged.
            if (!isAcceptable(chooser.getSelectedFile()))
                return;

            // The directory is remembered before the transformer runs, so it reflects where the
            // user browsed, not the rewritten path.
            lastDirectory = chooser.getCurrentDirectory();
            File selected = chooser.getSelectedFile();
            if (transformer != null)
                selected = transformer.transform(selected);
            if (selected != null)
                pathField.setText(selected.toString());
        }
    }
}
