/*
 * Dialog with a checkbox list of the message flags in the AnalysisCache general settings whose
 * isSuppressed is false. Each time the dialog is made visible, the list is rebuilt from those
 * settings, replacing the previous model. On save, setSuppressed(true) is called on each item the
 * model's getItems returns, and then the AnalysisCache is saved.
 */
package com.zendeno.frontend.settings2;

import com.sylanex.ui.widgets.model.CheckedListModel;
import com.sylanex.widgets.OwnedDialog;
import com.sylanex.widgets.StartupBaseDialog;
import com.jidesoft.swing.CheckBoxList;
import com.zendeno.model.AnalysisCache;
import com.zendeno.settings.MessageFlag;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class GeneralSettingsPanel extends StartupBaseDialog
{
	private static final String HELP_ID = "zendeno.generalSettings.misc";

	private CheckBoxList hiddenMessagesList; 
	private JScrollPane scrollPane;
	private CheckedListModel<MessageFlag> hiddenMessagesModel;

	public GeneralSettingsPanel(OwnedDialog parent)
	{
		super(parent);
		buildLayout();
	}

	@Override
	protected String getHelpId()
	{
		return HELP_ID;
	}

	@Override
	protected String getTitle()
	{
		return "Show Hidden Messages";
	}

	@Override
	protected void initialize()
	{
		super.initialize();
		hiddenMessagesList = new CheckBoxList();
		scrollPane = new JScrollPane(hiddenMessagesList);
	}

	@Override
	protected JComponent createContentPanel()
	{
		JPanel contentPanel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
		contentPanel.add(new JLabel("Show selected hidden messages in the future:"));
		contentPanel.add(scrollPane, "grow");
		return contentPanel;
	}


	@Override
	protected int getPreferredWidth()
	{
		return 400;
	}

	@Override
	protected int getPreferredHeight()
	{
		return 300;
	}
	
	@Override
    protected void save()
    {
	    super.save();
	    // hiddenMessagesModel is assigned only in loadHiddenMessages, so save relies on the dialog
	    // having been shown at least once.
	    for (MessageFlag messageFlag : hiddenMessagesModel.getItems())
        {
	        messageFlag.setSuppressed(true);
        }
	    AnalysisCache.getInstance().save();
    }
	
	@Override
    public void setVisible(boolean b)
    {
		// Reloading before showing makes the list match the flags as they are at that moment.
		if (b) {
			loadHiddenMessages();
		}
	    super.setVisible(b);
    }

	private void loadHiddenMessages()
    {
	    List<MessageFlag> hiddenMessages = new ArrayList<MessageFlag>();
	    for (MessageFlag messageFlag : AnalysisCache.getInstance().getGeneralSettings().getMessageFlags().values())
        {
	        if (!messageFlag.isSuppressed()) {
	        	hiddenMessages.add(messageFlag);
	        }
        }
	    // A fresh model on each showing drops checks left over from an earlier, unsaved showing.
	    hiddenMessagesModel = new CheckedListModel<MessageFlag>(hiddenMessages, hiddenMessagesList);
	    hiddenMessagesList.setModel(hiddenMessagesModel);
    }
}
