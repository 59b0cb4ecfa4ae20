/*
 * A file locator step for one named kind of file. Its texts come from a display name plus a
 * suffix, and its chooser uses the filter passed in. acceptFile adds a name check for exact
 * filters and reports a rejection on the console when one is given, or in a dialog otherwise.
 */
package com.zendeno.frontend.integration;

import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class NamedFileStep extends FileLocatorStep {
    private static final String CLASS_NAME = NamedFileStep.class.getName();

    private MultiFileFilter fileFilter;
    private String displayName;
    private String suffix;

    public NamedFileStep(SetupWizard wizard, MultiFileFilter fileFilter, String displayName, String suffix) {
        super(wizard, CLASS_NAME);
        this.fileFilter = fileFilter;
        this.displayName = displayName;
        this.suffix = suffix;
        init();
    }

    @Override
    public String getIndexLabel() {
        // The index label and the title use the display name alone; the labels below add the
        // suffix, e.g. "Foo" with " file" gives "Foo file".
        return FrontendMessages.getMessage("locate.0", new Object[]{displayName});
    }

    @Override
    protected String getInvalidFileAlert() {
        return FrontendMessages.getMessage("select.valid.0.alert", new Object[]{displayName});
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("locate.0", new Object[]{displayName});
    }

    @Override
    protected String getBelowLabel() {
        return FrontendMessages.getMessage("locate.0.below", new Object[]{displayName + suffix});
    }

    @Override
    protected String getLocateLabel() {
        return FrontendMessages.getMessage("locate.0", new Object[]{displayName + suffix});
    }

    @Override
    protected String getChooseLabel() {
        return FrontendMessages.getMessage("choose.0", new Object[]{displayName + suffix});
    }

    @Override
    protected String getEnterLabel() {
        return FrontendMessages.getMessage("please.enter.0", new Object[]{displayName + suffix});
    }

    @Override
    protected boolean isFileChooser() {
        return true;
    }

    @Override
    protected MultiFileFilter createFileFilter() {
        return fileFilter;
    }

    @Override
    protected boolean acceptFile(File file, Console console) {
        // an exact filter lists complete file names instead of suffixes
        if (fileFilter.isExact()) {
            String[] suffixes = fileFilter.getSuffixes();
            List<String> suffixList = Arrays.asList(suffixes);
            // The name must equal one entry exactly, case included (List.contains uses equals).
            // E.g. with entries a.xml and b.xml, a file named c.xml is rejected and the message
            // lists a.xml|b.xml.
            if (!suffixList.contains(file.getName())) {
                String message = FrontendMessages.getMessage("file.must.be.named.0.alert", new Object[]{String.join("|", suffixList)});
                // A null console means GUI mode, where the message goes to a dialog owned by the
                // wizard.
                if (console != null) {
                    console.println();
                    console.println(message);
                } else {
                    com.zendeno.frontend.Dialogs.showMessage(getWizard(), message, null, 0);
                }
                return false;
            }
        }
        // Non-exact filters add no check here.
        return true;
    }
}
