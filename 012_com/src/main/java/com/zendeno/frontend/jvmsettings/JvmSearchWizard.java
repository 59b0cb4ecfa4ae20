/*
 * Wizard in single-page mode that searches the file system for JVMs, shows the results and lets
 * the user name them; its description says they are then merged into a JvmListPanel. It defines
 * three inner pages (results, search progress and naming), and each hides the back button when
 * entered. The naming page receives the panel through its constructor. Cancelling asks for
 * confirmation, stops the search page, marks the wizard cancelled and hides it.
 */
package com.zendeno.frontend.jvmsettings;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.EnumRadioGroup;
import com.app.ui.MessageDialogs;
import com.app.core.PlatformInfo;
import com.zendeno.frontend.jvmsettings.wizard.ResultColumn;
import com.zendeno.frontend.jvmsettings.wizard.WizardDialog;
import com.zendeno.frontend.jvmsettings.wizard.pages.EditPage;
import com.zendeno.frontend.jvmsettings.wizard.pages.ProgressPage;
import com.zendeno.frontend.jvmsettings.wizard.pages.ResultsPage;

import javax.swing.JComponent;

public class JvmSearchWizard extends WizardDialog
{
	private JvmListPanel panel;

	public JvmSearchWizard(JvmListPanel panel)
	{
		this.panel = panel;
		// panel must be stored before any JvmNamePage is built, because that page's constructor
		// passes panel on to EditPage.
		initialize();
	}

	protected boolean isMultiPage()
	{
		return false;
	}

	public void finishSearch()
	{
		namePage.finish();
	}

	protected void registerLabels()
	{
		registerLabel("jvmSearchType", "JVM search mode");
		registerLabel("jvmSearch", "Search for JVMs");
		registerLabel("jvmCheck", "Check found JVMs");
	}

	protected void createPages()
	{
		// The page fields are inherited from WizardDialog; each is assigned before addPage
		// registers it, in the order results, search, name.
		resultsPage = new JvmResultsPage(this);
		searchPage = new JvmSearchPage(this);
		namePage = new JvmNamePage(this);

		addPage(resultsPage);
		addPage(searchPage);
		addPage(namePage);
	}

	public synchronized void cancel()
	{
		// Synchronized on the wizard so that overlapping cancel calls run one at a time; only a
		// return of 0 from the confirmation dialog proceeds, and any other answer leaves the
		// search running.
		if(FrontendUtil.askOption2(this, "Really cancel the search wizard?", MessageDialogs.CONFIRM_OPTIONS, 3) == 0)
		{
			// The search is stopped before the cancelled flag is set and the dialog is hidden.
			searchPage.stop();
			cancelled = true;
			setVisible(false);
		}
	}

	protected JComponent createHeader()
	{
		return null;
	}


	private class JvmResultsPage extends ResultsPage
	{

		protected void onEnter()
		{
			super.onEnter();
			backButton.setVisible(false);
		}

		protected void configureColumns(EnumRadioGroup<ResultColumn> radioGroup)
		{
			super.configureColumns(radioGroup);

			// The platform column choice stays visible only under the Aqua look and feel.
			if(!PlatformInfo.isAquaLookAndFeel())
				radioGroup.getButton(ResultColumn.PLATFORM_COLUMN).setVisible(false);
		}

		private JvmResultsPage(WizardDialog dialog)
		{
			super(dialog);
		}
	}


	private class JvmSearchPage extends ProgressPage
	{

		protected String getDescription()
		{
			return "Searching for installed JVMs. You may stop the search at any time and review the JVMs found up to that point.\n\n";
		}

		protected void onEnter()
		{
			super.onEnter();
			backButton.setVisible(false);
		}

		private JvmSearchPage(WizardDialog dialog)
		{
			super(dialog);
		}
	}


	private class JvmNamePage extends EditPage
	{

		protected String getTitle()
		{
			return "";
		}

		protected void onEnter()
		{
			super.onEnter();
			backButton.setVisible(false);
			// On this last page Next is disabled and Finish is enabled, and allowsBack returns
			// false, so finishing is the only way forward.
			nextButton.setEnabled(false);
			finishButton.setEnabled(true);
		}

		protected boolean allowsBack()
		{
			return false;
		}

		protected String getDescription()
		{
			return "Please check the found JVMs which are displayed below and name them appropriately. On finishing the dialog " +
				"they will be merged into the existing list of JVMs.\n";
		}

		private JvmNamePage(WizardDialog dialog)
		{
			super(dialog, panel);
		}
	}
}
