/*
 * Settings page that chooses where trigger log output goes: standard output, standard error or a
 * file whose name is typed or picked in a save dialog. onActivate copies the session's TriggerLog
 * into the radio group and the text field. actionPerformed keeps the file field and browse button
 * enabled only while the file target is selected. applyChanges validates the input and writes both
 * values back to the same TriggerLog. The last chosen directory is held in a static field, so
 * every instance of the panel shares it.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.Dialogs;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.jidesoft.hints.FileIntelliHints;
import com.jidesoft.swing.SelectAllUtils;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.trigger.LogTarget;
import com.zendeno.trigger.TriggerLog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class OutputViewPanel extends SettingsView implements ActionListener {
	
    public static final String TITLE = FrontendMessages.getMessage("output.view.title");
    /**
     * Static, so the browse dialog opens in the directory last used by any instance; null until a
     * file has been chosen.
     */
    private static File lastDirectory = null;
    
    private EnumRadioButtonGroup<LogTarget> targetSelector;
    private JTextField fileField;
    private JButton browseButton;
    
    /**
     * The order matters: components must exist before the layout adds them and before listeners
     * are attached to them.
     */
    public OutputViewPanel(SettingsHost owner) {
        super(owner);
        
        initComponents();
        buildLayout();
        registerListeners();
    }
    
    @Override
    public String getTitle() {
        return TITLE;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // One listener serves both the browse button and the radio group; events from any other
        // source are ignored.
        Object source = e.getSource();
        
        if (source == browseButton) {
        	chooseOutputFile();
        }
        else if (targetSelector.isEventSource(source)) {
        	updateFileControls();
        }
    }
    
    /**
     * Runs on activation and on every radio change, so the file controls are never left enabled
     * while STDOUT or STDERR is selected.
     */
    private void updateFileControls() {
    	boolean enableFileControls = targetSelector.isSelected(LogTarget.FILE);
    	
    	fileField.setEnabled(enableFileControls);
    	browseButton.setEnabled(enableFileControls);
    }
    
    private void initComponents() {
    	targetSelector = new EnumRadioButtonGroup<LogTarget>(LogTarget.values());
    	
    	fileField = new JTextField();
    	SelectAllUtils.install(fileField);
    	// The hints object is not stored; it is created only so that file path completion is
    	// installed on the field.
    	new FileIntelliHints(fileField);
    	
    	browseButton = Dialogs.createSquareButton();
    }
    
    private void buildLayout() {
        setLayout(new MigLayout("fillx, insets 0"));
        
        add(createSettingsPanel(), "growx");
    }
    
    private JPanel createSettingsPanel() {
        JPanel panel = new JPanel(new MigLayout("fillx, insets 0", "[fill]"));
        
        SwingUtils.setTitledBorder(panel, FrontendMessages.getMessage("message.output.settings.title"));
        
        panel.add(targetSelector.getButton(LogTarget.STDOUT), "wrap");
        panel.add(targetSelector.getButton(LogTarget.STDERR), "wrap");
        
        panel.add(targetSelector.getButton(LogTarget.FILE), "wrap");
        // The field and button share one row, indented by indentGap, so they sit beneath the file
        // radio button.
        panel.add(Dialogs.createButtonPanel(fileField, browseButton), "growx, split 2, gapleft " + indentGap);

        // The help label is linked to the field and button and explains that the path is resolved
        // on the machine running the profiled JVM, not locally.
        HelpLabel fileNameHelp = new HelpLabel(FrontendMessages.getText("triggers.output.file",
             "The file will be saved relative to the working directory of the profiled JVM on the " +
             "machine where the profiled JVM is running."), new JComponent[] {fileField, browseButton});
        panel.add(fileNameHelp);
        
        return panel;
    }

    private void registerListeners() {
    	browseButton.addActionListener(this);

    	targetSelector.addActionListener(this);
    }
    
    @Override
    protected boolean applyChanges() {
    	TriggerLog triggerLog = getOwner().getSessionConf().getTriggerLog();
    	String newLogFileName = fileField.getText().trim();
    	
        // A FILE target with an empty or blank name is rejected, because the text is trimmed
        // first: an alert is shown, focus returns to the field, and false is returned before
        // anything is written to the TriggerLog.
        if (targetSelector.getSelected() == LogTarget.FILE && newLogFileName.length() == 0) {
            resetValidation();
            com.zendeno.frontend.Dialogs.showAlert(getDialogHost(), FrontendMessages.getMessage("enter.file.name.alert"), null, 2);
            fileField.requestFocus();
            
            return false;
        }
        
        // checkChanged compares each new value with the stored one before the setter overwrites
        // it. The file name is saved even when a stream target is chosen, so a typed name survives
        // switching away from FILE.
        this.checkChanged(targetSelector.getSelected(), triggerLog.getLogTarget());
        triggerLog.setLogTarget(targetSelector.getSelected());

    	this.checkChanged(newLogFileName, triggerLog.getLogFile());
    	triggerLog.setLogFile(newLogFileName);
    	
    	return true;
    }
    
    @Override
    public void onActivate() {
    	super.onActivate();
    	
    	TriggerLog triggerLogInfo = getOwner().getSessionConf().getTriggerLog();
    	
    	targetSelector.setSelected(triggerLogInfo.getLogTarget());
    	fileField.setText(triggerLogInfo.getLogFile());
    	
    	// Runs after the values are loaded, so the enabled state follows the restored target and
    	// not the one that was shown before.
    	updateFileControls();
    }
    
    private void chooseOutputFile() {
    	FileChooser fileChooser = FileChooser.create().parent(getDialogHost()).
    		currentDirectory(lastDirectory).fileAccessMode(FileAccessMode.SAVE).
    		title(FrontendMessages.getMessage("choose.output.file.title"));
    	
		// Cancelling the chooser changes nothing. On success the parent directory is remembered
		// for the next chooser and the full path replaces the field's text; getParentFile returns
		// null for a bare name, which clears the remembered directory.
		if (fileChooser.select()) {
			File chosenFile = fileChooser.getSelectedFile();
			
			lastDirectory = chosenFile.getParentFile();
			fileField.setText(chosenFile.getPath());
		}
    }
}
