package com.zendeno.frontend.integration.core.wizard;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.integration.core.IntegrationStep;
import com.zendeno.frontend.integration.core.IntegrationWizard;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Integration wizard step that asks for one file of the server installation, for example the
 * executable of a service wrapper or its config file. The step is named after its class; callers
 * rename it when one wizard shows several of these steps.
 */
public class FileLocationStep extends IntegrationStep
{
    private static final String CLASS_NAME = FileLocationStep.class.getName();

    protected final MultiFileFilter fileFilter;
    /**
     * What is located, e.g. "the config file", and where, e.g. " in your Tomcat installation".
     * Both are parts of the prompt.
     */
    protected final String target;
    protected final String location;

    private JTextField fileField;
    private JButton browseButton;

    public FileLocationStep(IntegrationWizard wizard, MultiFileFilter fileFilter, String target, String location)
    {
        super(wizard, CLASS_NAME);
        this.fileFilter = fileFilter;
        this.target = target;
        this.location = location == null ? "" : location;
        initialize();
    }

    /**
     * The chosen file, or null while the field is empty.
     */
    public File getFile()
    {
        String path = fileField.getText().trim();
        return path.isEmpty() ? null : new File(path);
    }

    public void setFile(File file)
    {
        fileField.setText(file == null ? "" : file.getPath());
    }

    @Override
    protected String getTitle()
    {
        return "Locate " + target;
    }

    protected String getPrompt()
    {
        return "Please locate " + target + location + ".";
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        fileField = new JTextField(40);
        browseButton = new JButton("...");
    }

    @Override
    protected void createListeners()
    {
        super.createListeners();
        browseButton.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            if (fileFilter != null) {
                chooser.setFileFilter(fileFilter);
            }
            File file = getFile();
            if (file != null) {
                chooser.setSelectedFile(file);
            }
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                setFile(chooser.getSelectedFile());
            }
        });
    }

    @Override
    public JPanel buildPanel()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 2", "[grow][]"));
        panel.add(new JLabel(getPrompt()), "span 2");
        panel.add(fileField, "growx");
        panel.add(browseButton);
        return panel;
    }

    /**
     * The file has to exist and pass the filter. Otherwise the user is told why and the step stays
     * open.
     */
    @Override
    public boolean validateStep()
    {
        String error = checkFile(getFile());
        if (error != null) {
            fileField.requestFocus();
            DialogUtil.showMessage(this, error, null, JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return super.validateStep();
    }

    /**
     * Returns the message to show for an unusable file, or null if the file can be used.
     */
    protected String checkFile(File file)
    {
        if (file == null) {
            return getPrompt();
        }
        if (!file.isFile()) {
            return "The file " + file + " does not exist.";
        }
        if (fileFilter != null && !fileFilter.accept(file)) {
            return "The file " + file + " is not " + target + ".";
        }
        return null;
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException
    {
        while (true) {
            File current = getFile();
            String answer = console.askString(getPrompt(), current == null ? "" : current.getPath());
            setFile(answer == null || answer.trim().isEmpty() ? null : new File(answer.trim()));
            String error = checkFile(getFile());
            if (error == null) {
                return true;
            }
            console.println(error);
        }
    }
}
