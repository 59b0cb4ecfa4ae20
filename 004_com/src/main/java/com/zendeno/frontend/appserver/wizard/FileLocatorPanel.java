/*
 * Configures the shared file-chooser page for picking one file that matches a given filter, with
 * typed paths allowed. The index and description texts use the bare file label. The locate, choose
 * and enter prompts use the label with the suffix appended. After a file is chosen, validateFile
 * adds a name check for exact filters and reports a mismatch on the console or in an error dialog.
 */
package com.zendeno.frontend.appserver.wizard;

import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.appserver.WizardContext;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

public class FileLocatorPanel extends ScriptFileChooser {
    private final static String CLASS_NAME = FileLocatorPanel.class.getName();

    private MultiFileFilter fileFilter;
    private String fileLabel, fileSuffix;

    public FileLocatorPanel(WizardContext context, MultiFileFilter fileFilter, String fileLabel, String fileSuffix) {
        super(context, CLASS_NAME);
        this.fileFilter = fileFilter;
        this.fileLabel = fileLabel;
        this.fileSuffix = fileSuffix;
        // All three fields are set before buildUi, so the getters that read them see real values
        // if buildUi calls them.
        buildUi();
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("locate.0", new Object[]{fileLabel});
    }

    @Override
    protected String getInvalidFileAlert() {
        return FrontendMessages.getMessage("select.valid.0.alert", new Object[]{fileLabel});
    }

    @Override
    protected String getDescription() {
        return FrontendMessages.getMessage("locate.0", new Object[]{fileLabel});
    }

    @Override
    protected String getLocateBelowLabel() {
        // Label and suffix are joined with no separator, so any space must be part of the suffix
        // itself.
        return FrontendMessages.getMessage("locate.0.below", new Object[]{fileLabel + fileSuffix});
    }

    @Override
    protected String getLocateLabel() {
        return FrontendMessages.getMessage("locate.0", new Object[]{fileLabel + fileSuffix});
    }

    @Override
    protected String getChooseLabel() {
        return FrontendMessages.getMessage("choose.0", new Object[]{fileLabel + fileSuffix});
    }

    @Override
    protected String getEnterLabel() {
        return FrontendMessages.getMessage("please.enter.0", new Object[]{fileLabel + fileSuffix});
    }

    @Override
    protected boolean isTypingAllowed() {
        return true;
    }

    @Override
    protected MultiFileFilter getFileFilter() {
        return fileFilter;
    }

    @Override
    protected boolean validateFile(File file, Console console) {
        // With an exact filter the suffixes are whole file names, and the file's name must equal
        // one of them. For suffixes {a.xml, b.xml}, a file named c.xml fails, and the message
        // lists a.xml|b.xml.
        if (fileFilter.isExact()) {
            List<String> acceptedFileNames = Arrays.asList(fileFilter.getSuffixes());
            if (acceptedFileNames.contains(file.getName())) {
                return true;
            }
            String message = FrontendMessages.getMessage("file.must.be.named.0.alert", new Object[]{String.join("|", acceptedFileNames)});
            // A non-null console means text mode, so the message is printed there instead of
            // opening an error dialog.
            if (console != null) {
                console.println();
                console.println(message);
            } else {
                DialogUtil.showMessage(getContext(), message, null, JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        // Filters that are not exact add no check here, so any file that reaches this point is
        // accepted.
        return true;
    }
}
