/*
 * First page of the integration wizard. It lists the available integration wizards in a
 * WizardTablePanel and reports which AppServerIntegration the user picked. The entry list is built
 * once in the constructor: four fixed entries come first, the rest follow in WizardEntry's natural
 * order, and some entries group several integration types under one name. In the GUI the user
 * selects a row or double-clicks it; in console mode the user searches by keyword or lists every
 * wizard, picks one by number, and the table panel runs that wizard's console flow.
 * selectWizardById preselects an entry from an integration type id.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.MessageLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.AppServerIntegration;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.probe.SystemEnvironment;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class WizardChooserPage extends ConfigFileUtil {
	private static final String className = WizardChooserPage.class.getName();

	/**
	 * Unmodifiable list that the WizardTablePanel constructor reads. It must be assigned before
	 * initialize() so the panel has items when it is built.
	 */
	public final List<WizardEntry> wizards;
	private WizardTablePanel wizardList;

	/**
	 * One integration object per type id, created for each page; the same instances are put in the
	 * list, either directly or inside grouped entries.
	 */
	private final AppServerIntegration wizardType30 = AppServerIntegration.create(30);
	private final AppServerIntegration wizardType28 = AppServerIntegration.create(28);
	private final AppServerIntegration wizardType75 = AppServerIntegration.create(75);
	private final AppServerIntegration wizardType79 = AppServerIntegration.create(79);
	private final AppServerIntegration wizardType81 = AppServerIntegration.create(81);
	private final AppServerIntegration wizardType96 = AppServerIntegration.create(96);
	private final AppServerIntegration wizardType99 = AppServerIntegration.create(99);
	private final AppServerIntegration wizardType32 = AppServerIntegration.create(32);
	private final AppServerIntegration wizardType200 = AppServerIntegration.create(200);
	private final AppServerIntegration wizardType92 = AppServerIntegration.create(92);
	private final AppServerIntegration wizardType26 = AppServerIntegration.create(26);
	private final AppServerIntegration wizardType67 = AppServerIntegration.create(67);
	private final AppServerIntegration wizardType83 = AppServerIntegration.create(83);
	private final AppServerIntegration wizardType31 = AppServerIntegration.create(31);
	private final AppServerIntegration wizardType94 = AppServerIntegration.create(94);
	private final AppServerIntegration wizardType106 = AppServerIntegration.create(106);
	private final AppServerIntegration wizardType68 = AppServerIntegration.create(68);
	private final AppServerIntegration wizardType70 = AppServerIntegration.create(70);
	private final AppServerIntegration wizardType107 = AppServerIntegration.create(107);
	private final AppServerIntegration wizardType86 = AppServerIntegration.create(86);
	private final AppServerIntegration wizardType100 = AppServerIntegration.create(100);
	private final AppServerIntegration wizardType101 = AppServerIntegration.create(101);

	private List<WizardEntry> buildWizardList() {
		boolean windows = SystemEnvironment.isWindows();

		List<WizardEntry> prefix = new ArrayList<WizardEntry>();
		// these entries stay at the top, the rest is sorted below them
		prefix.add(wizardType100);
		prefix.add(wizardType101);
		prefix.add(wizardType106);
		prefix.add(wizardType68);

		List<WizardEntry> list = new ArrayList<WizardEntry>();
		list.add(wizardType30);
		list.add(wizardType96);
		// Groups four integrations under one name. Which of them getSelectedType returns depends
		// on the entry's getType, which selectWizardById changes through selectType.
		list.add(WizardEntry.of("JBoss", wizardType81, wizardType79, wizardType75, wizardType28));
		list.add(wizardType99);
		list.add(wizardType32);
		list.add(wizardType200);
		list.add(wizardType92);
		list.add(WizardEntry.of("Resin", wizardType83, wizardType67, wizardType26));
		list.add(wizardType31);
		list.add(wizardType94);
		list.add(wizardType70);
		// This entry is offered only on Windows, so the console choices differ between platforms.
		if (windows) {
			list.add(wizardType107);
		}
		list.add(wizardType86);

		// The sort uses WizardEntry's natural ordering and happens before the list is appended, so
		// the fixed entries are never mixed into it.
		list.sort(Comparator.naturalOrder());
		prefix.addAll(list);

		return Collections.unmodifiableList(prefix);
	}

	public WizardChooserPage(IntegrationWizard wizard) {
		super(wizard, className);
		// Must run before initialize(), because createComponents creates the table panel from this
		// list.
		wizards = buildWizardList();
		initialize();
	}

	/**
	 * Returns null when no row is selected; validatePage relies on this.
	 */
	public AppServerIntegration getSelectedType() {
		WizardEntry wizardEntry = (WizardEntry) wizardList.getSelectedItem();
		if (wizardEntry != null) {
			return wizardEntry.getType();
		}
		return null;
	}

	/**
	 * Takes the first entry whose types include the id, makes that type the entry's current one,
	 * and selects its row. An unknown id changes nothing.
	 */
	public void selectWizardById(final int id) {
		wizards.stream()
				.filter(w -> w.getTypes().stream().anyMatch(t -> t.getIntegrationType() == id))
				.findFirst()
				.ifPresent(w -> {
					w.selectType(id);
					wizardList.selectItem(w);
				});
	}

	@Override
	protected String getTitle() {
		return FrontendMessages.getMessage("choose.integration.wizard.label");
	}

	@Override
	public boolean validatePage() {
		wizardList.clearSelection();
		// With no selection, the list gets focus, an alert is shown and the page refuses to
		// advance; otherwise the superclass decides.
		if (getSelectedType() == null) {
			wizardList.requestFocus();
			DialogUtil.showMessage(this, FrontendMessages.getMessage("select.integration.wizard.alert"), null, 2);
			return false;
		}
		return super.validatePage();
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		// Hidden because there is no earlier page to go back to.
		backButton.setVisible(false);
		wizardList = new WizardTablePanel(this);
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		wizardList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click on a selected row moves the wizard on, as pressing Next does.
				if (e.getClickCount() == 2 && wizardList.getSelectedItem() != null) {
					getWizardController().next();
				}
			}
		});
	}

	@Override
	public JPanel buildPanel() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

		MessageLabel intro = new MessageLabel(FrontendMessages.getText("integration.wizard.choose.appserver",
				"This wizard integrates your application server or remote application with ZendeNo. Choose the appropriate wizard from the list below.\n\n" +
						"If your application server is not listed, choose \"[Generic application server]\" to get step by step instructions for manual integration"));
		panel.add(intro, "growx");
		panel.add(wizardList, "newline para, grow, pushy");

		return panel;
	}

	@Override
	public boolean runConsole(Console console) throws UserCanceledException {
		console.println(FrontendMessages.getMessage("zendeno.integration.wizard.welcome.console"));
		console.println();

		WizardEntry wizardEntry = null;
		// Repeats the search and the choice until a wizard is picked. With exactly one match it is
		// offered as the default (0); otherwise the default is -1, and a negative answer leads to
		// a new search.
		do {
			List<WizardEntry> matchingWizards = findWizards(console);
			int option = console.askOption(FrontendMessages.getMessage("choose.integration.wizard.console"), wizardNames(matchingWizards), null,
					matchingWizards.size() == 1 ? 0 : -1, true, true);
			if (option >= 0) {
				wizardEntry = matchingWizards.get(option);
			}
		} while (wizardEntry == null);

		// Selects the chosen entry in the table before running its console flow, so the panel
		// works on the same entry.
		wizardList.selectItem(wizardEntry);
		wizardList.runWizard(console);
		return true;
	}

	/**
	 * The first answer picks between searching (0) and listing everything (1). The loop runs until
	 * the matches are not empty. Listing everything never comes back empty as long as the wizard
	 * list has entries.
	 */
	private List<WizardEntry> findWizards(Console console) throws UserCanceledException {
		List<WizardEntry> matchingWizards;
		int option = console.askOption(FrontendMessages.getMessage("find.integration.wizard.console"),
				new String[]{FrontendMessages.getMessage("search.by.keyword.console"), FrontendMessages.getMessage("list.all.wizards.console")}, null, 0);
		do {
			if (option == 0) {
				String[] keywords = null;
				do {
					String s = console.askString(FrontendMessages.getMessage("enter.ide.keywords.console"), null).trim();
					if (s.length() > 0) {
						// The input is split on single spaces and lowercased. Two spaces in a row
						// produce an empty keyword, which every name contains, so extra spaces
						// never narrow the result.
						keywords = s.split(" ");
						for (int i = 0; i < keywords.length; i++) {
							keywords[i] = keywords[i].toLowerCase();
						}
					}
				} while (keywords == null);
				matchingWizards = filterWizards(keywords);
				if (matchingWizards.size() == 0) {
					// Offered only when a search finds nothing. Choosing 0 searches again, and any
					// other choice lists all wizards on the next pass.
					option = console.askOption(FrontendMessages.getMessage("no.integration.wizards.found.console"),
							new String[]{FrontendMessages.getMessage("search.again.console"), FrontendMessages.getMessage("list.all.wizards.console")}, null, 0);
				}
			} else {
				matchingWizards = filterWizards((String[]) null);
			}
		} while (matchingWizards.size() == 0);
		return matchingWizards;
	}

	private String[] wizardNames(List<WizardEntry> matchingWizards) {
		String[] result = new String[matchingWizards.size()];
		int i = 0;
		for (WizardEntry wizardEntry : matchingWizards) {
			result[i++] = wizardEntry.getName();
		}
		return result;
	}

	/**
	 * Compares the lowercased entry names; null keywords select every entry.
	 */
	private List<WizardEntry> filterWizards(String[] keywords) {
		List<WizardEntry> result = new ArrayList<WizardEntry>();
		for (WizardEntry wizardEntry : wizards) {
			String name = wizardEntry.getName().toLowerCase();
			if (matchesKeywords(name, keywords)) {
				result.add(wizardEntry);
			}
		}
		return result;
	}

	/**
	 * Every keyword must occur somewhere in the name. For example, "res" and "in" both match
	 * "resin", while "res" together with "jboss" matches nothing.
	 */
	private boolean matchesKeywords(String name, String[] keywords) {
		if (keywords == null) {
			return true;
		}
		for (String keyword : keywords) {
			if (!name.contains(keyword)) {
				return false;
			}
		}
		return true;
	}
}
