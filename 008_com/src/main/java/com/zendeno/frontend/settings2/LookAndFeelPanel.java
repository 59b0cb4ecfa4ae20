/*
 * Shows three mutually exclusive radio buttons for a numeric look-and-feel value kept in the
 * global settings from ConfigManager, with Alloy as 1, Java as 2 and native as 3. load copies the
 * stored value into the buttons, isModified compares the chosen value with the stored one, and
 * save writes the chosen value back only when it differs. The constructor creates the buttons and
 * their group before laying them out, and load, save and isModified all read those buttons.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.config.ConfigManager;
import com.zendeno.export.AppSettings;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class LookAndFeelPanel extends JPanel
{
	private JRadioButton alloyButton;
	private JRadioButton javaButton;
	private JRadioButton nativeButton;
	private ButtonGroup buttonGroup;
	
	public LookAndFeelPanel()
	{
		createButtons();
		layoutButtons();
	}

	public void load()
	{
	    int lookAndFeel = ConfigManager.getInstance().getGlobalSettings().getLookAndFeel();
	    // Each button is asked to be selected only when the stored number matches its own.
	    alloyButton.setSelected(lookAndFeel == 1);
		javaButton.setSelected(lookAndFeel == 2);
		nativeButton.setSelected(lookAndFeel == 3);
    }

	public boolean save()
    {
		int selectedLookAndFeel = getSelectedLookAndFeel();
		AppSettings generalSettings = ConfigManager.getInstance().getGlobalSettings();
		
		if(selectedLookAndFeel != generalSettings.getLookAndFeel()) { 
			generalSettings.setLookAndFeel(selectedLookAndFeel);
		}
	    
	    return true;
    }

	public boolean isModified()
	{
		AppSettings generalSettings = ConfigManager.getInstance().getGlobalSettings();
		return getSelectedLookAndFeel() != generalSettings.getLookAndFeel();
	}

	/**
	 * The result starts from the stored value, so when no button is selected it equals that value
	 * and isModified reports false. For example, with 2 stored and nothing selected, it returns 2.
	 */
	private int getSelectedLookAndFeel() {
		int selectedLookAndFeel = ConfigManager.getInstance().getGlobalSettings().getLookAndFeel();
		if(alloyButton.isSelected()) {
			selectedLookAndFeel = 1;
		} else if(javaButton.isSelected()) {
			selectedLookAndFeel = 2;
		} else if(nativeButton.isSelected()) {
			selectedLookAndFeel = 3;
		}
	    return selectedLookAndFeel;
    }
	
	private void createButtons() {
		alloyButton = new JRadioButton("Alloy look and feel");
		javaButton = new JRadioButton("Java look and feel");
		nativeButton = new JRadioButton("Native look and feel");
		
		buttonGroup = new ButtonGroup();
		buttonGroup.add(alloyButton);
		buttonGroup.add(javaButton);
		buttonGroup.add(nativeButton);
	}

	private void layoutButtons() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(alloyButton);
		add(javaButton);
		add(nativeButton);
	}
}
