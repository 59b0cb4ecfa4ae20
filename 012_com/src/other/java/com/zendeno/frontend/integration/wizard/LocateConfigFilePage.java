/*
 * Asks the user for an existing config file, adapting the texts and file filter of the
 * file-chooser base page to the integration described by the XmlConfigStep. After the base layout,
 * it may add the usual file name in bold and an optional extra note. It then adds a note that the
 * chosen file stays unmodified, with a hint about mounting or copying the file when the wizard
 * targets a remote platform. The note getters are protected so subclasses can replace the wording.
 */
package com.zendeno.frontend.integration.wizard;

import com.app.common.ui.ExtensionFileFilter;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard2.XmlConfigStep;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.filechooser.FileFilter;

public class LocateConfigFilePage extends FileChooserPage {
    public LocateConfigFilePage(WizardDialog wizard, XmlConfigStep configSource) {
        super(wizard, pageName);
        this.configSource = configSource;
        init();
    }

    public String getLabel() {
        return "Locate config file";
    }

    protected String describeTarget(boolean prefix) {
        // With prefix true this yields "the config file"; otherwise it yields "config file".
        return (prefix ? "the " : "") + "config file";
    }

    protected String describeTargetFor(boolean prefix) {
        // Works like describeTarget but adds the integration name, giving "the config file for "
        // followed by that name when prefix is true.
        return (prefix ? "the " : "") + "config file for " + configSource.getIntegrationName();
    }

    protected boolean isOpenDialog() {
        return true;
    }

    protected void layoutComponents(GridBagConstraints gc) {
        super.layoutComponents(gc);
        String usualConfigFile = configSource.getConfigFileName();
        // The usual-name row appears only when the config source supplies a name, and gridy
        // advances only in that case.
        if (usualConfigFile != null) {
            Box box = Box.createHorizontalBox();
            box.add(new JLabel(getUsualNameNote()));
            JLabel nameLabel = new JLabel(usualConfigFile);
            Font font = nameLabel.getFont();
            nameLabel.setFont(font.deriveFont(Font.BOLD));
            box.add(nameLabel);
            add(box, gc);
            gc.gridy++;
        }
        String extraNote = getExtraNote();
        if (extraNote != null) {
            // A null note skips this row entirely; a non-null note is added with its row count set
            // to 1.
            addDescription(extraNote, gc).setRows(1);
        }
        // The remote hint is appended only when the wizard has a remote platform, and gridy is
        // advanced after this final note.
        addDescription(getChosenFileNote() + (getWizard().getRemote() != null ?
            "\n\nThe config file has to be from the remote computer, you either have to mount a writable drive to the remote computer or copy it to your local computer so that you can enter it in the above text field." : ""), gc);
        gc.gridy++;
    }

    protected FileFilter createFileFilter() {
        // The filter is built from the integration's extensions and labelled with its name, so an
        // integration called "X" gives the label "X config files".
        return new ExtensionFileFilter(configSource.getFileExtensions(),
                                       configSource.getIntegrationName() + " config files");
    }

    protected String getUsualNameNote() {
        return "Note: the usual name of the config file is ";
    }

    protected String getChosenFileNote() {
        return "\nThe chosen config file will not be modified. A new config file to be used for profiling will be generated in the same directory. You will need to enable that config file to profile.";
    }

    protected String getExtraNote() {
        return null;
    }

    protected XmlConfigStep configSource;

    private static final String pageName = LocateConfigFilePage[].class.getComponentType().getName();
}
