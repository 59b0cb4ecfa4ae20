/*
 * File locator page for one existing file, shown under the caller's name and filtered by the
 * caller's MultiFileFilter. On top of the superclass checks, acceptFile enforces exact file names
 * when the filter is marked exact, reporting a rejection on the console in text mode or in a
 * dialog otherwise.
 */
package com.zendeno.frontend.integration.setup;

import com.google.common.base.Joiner;
import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.integration.WizardContext;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

public class LocateFileScreen extends FileLocatorPage {
    private static final String className = LocateFileScreen.class.getName();

    private MultiFileFilter fileFilter;

    private String name;

    private String suffixText;

    public LocateFileScreen(WizardContext wizard, MultiFileFilter fileFilter, String name, String suffixText) {
        super(wizard, className);
        this.fileFilter = fileFilter;
        this.name = name;
        this.suffixText = suffixText;

        init();
    }

    @Override
    public String getTitle() {
        return "Locate " + name;
    }

    @Override
    protected String getKindName(boolean definite) {
        // Returns the name unchanged whatever definite is, so no article is added.
        return name;
    }

    @Override
    protected String getPromptName(boolean definite) {
        // suffixText is appended directly, with no separator added here.
        return name + suffixText;
    }

    @Override
    protected boolean mustExist() {
        return true;
    }

    @Override
    protected MultiFileFilter getFileFilter() {
        return fileFilter;
    }

    @Override
    protected boolean acceptFile(File file, Console console) {
        // Non-exact filters accept any file. For exact ones the file's simple name must equal one
        // listed suffix: with suffixes a.xml and b.xml the message reads "The file must be named
        // a.xml|b.xml!".
        if (fileFilter.isExact()) {
            List suffixes = Arrays.asList(fileFilter.getSuffixes());
            if (!suffixes.contains(file.getName())) {
                String msg = "The file must be named " + Joiner.on('|').join(suffixes) + "!";
                // A non-null console means text mode, so the message is printed there; otherwise
                // it appears in a dialog over the wizard.
                if (console != null) {
                    console.println();
                    console.println(msg);
                } else {
                    IconLoader.showMessage(getWizard(), msg, null, JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
        }

        return true;
    }
}
