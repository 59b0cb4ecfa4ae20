/*
 * Builds the wizard screen where the user picks an integration wizard from a fixed catalog.
 * loadWizards builds the catalog once per instance: four entries in fixed order come first,
 * followed by the rest, where some are grouped with several versions, in natural sort order. In
 * the GUI, WizardList shows the catalog, a double-click advances, and validateSelection demands a
 * choice. On the console, printSummary loops through a keyword search or a full listing until an
 * entry is picked, then hands version setup to the list. getSelectedType returns the chosen
 * version of the selected entry.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.common.Features;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.IntegrationConfig;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class WizardChooserStep extends WizardScreen {
  private static final String className = WizardChooserStep.class.getName();

  /**
   * Instance fields initialize in textual order, so all these configs are set before the wizards
   * field below calls loadWizards; declaring wizards above them would make loadWizards see nulls.
   */
  private final IntegrationConfig genericServerWizard = IntegrationConfig.forId(30);
  private final IntegrationConfig jbossOldWizard = IntegrationConfig.forId(28);
  private final IntegrationConfig jbossWizard = IntegrationConfig.forId(75);
  private final IntegrationConfig jbossModernWizard = IntegrationConfig.forId(79);
  private final IntegrationConfig jbossLatestWizard = IntegrationConfig.forId(81);
  private final IntegrationConfig tomcatWizard = IntegrationConfig.forId(96);
  private final IntegrationConfig weblogicWizard = IntegrationConfig.forId(99);
  private final IntegrationConfig websphereWizard = IntegrationConfig.forId(32);
  private final IntegrationConfig glassfishWizard = IntegrationConfig.forId(200);
  private final IntegrationConfig jettyWizard = IntegrationConfig.forId(92);
  private final IntegrationConfig resinOldWizard = IntegrationConfig.forId(26);
  private final IntegrationConfig resinWizard = IntegrationConfig.forId(67);
  private final IntegrationConfig resinNewWizard = IntegrationConfig.forId(83);
  private final IntegrationConfig wildflyWizard = IntegrationConfig.forId(31);
  private final IntegrationConfig ibmWizard = IntegrationConfig.forId(94);

  private final IntegrationConfig tomcatLegacyWizard = IntegrationConfig.forId(106);
  private final IntegrationConfig oracleWizard = IntegrationConfig.forId(68);
  private final IntegrationConfig weblogicNewWizard = IntegrationConfig.forId(70);
  private final IntegrationConfig multiProcessWizard = IntegrationConfig.forId(107);

  private final IntegrationConfig customWizard = IntegrationConfig.forId(86);

  private final IntegrationConfig ideWizard = IntegrationConfig.forId(100);

  private final IntegrationConfig netbeansWizard = IntegrationConfig.forId(101);

  public final List<WizardEntry> wizards = loadWizards();

  private List<WizardEntry> loadWizards() {
    // The multi-process entry is added only when the feature is supported, so the catalog size
    // depends on it.
    boolean multiProcessSupported = Features.isMultiProcessSupported();

    // These four are not sorted and keep this order at the head of the list.
    List<WizardEntry> topList = new ArrayList<WizardEntry>();
    topList.add(ideWizard);
    topList.add(netbeansWizard);
    topList.add(tomcatLegacyWizard);
    topList.add(oracleWizard);

    List<WizardEntry> bottomList = new ArrayList<WizardEntry>();
    bottomList.add(genericServerWizard);
    bottomList.add(tomcatWizard);
    // A group forms a single catalog row whose versions keep the order given here.
    bottomList.add(WizardEntry.createGroup("JBoss", jbossLatestWizard, jbossModernWizard, jbossWizard, jbossOldWizard));
    bottomList.add(weblogicWizard);
    bottomList.add(websphereWizard);
    bottomList.add(glassfishWizard);
    bottomList.add(jettyWizard);
    bottomList.add(WizardEntry.createGroup("Resin", resinNewWizard, resinWizard, resinOldWizard));
    bottomList.add(wildflyWizard);
    bottomList.add(ibmWizard);
    bottomList.add(weblogicNewWizard);
    if (multiProcessSupported) {
      bottomList.add(multiProcessWizard);
    }
    bottomList.add(customWizard);

    // Sorts only the bottom part, using WizardEntry's natural order, before appending it after the
    // top four.
    bottomList.sort(Comparator.naturalOrder());

    topList.addAll(bottomList);

    // Read-only after construction; filterWizards and selectWizardType only read it.
    return Collections.unmodifiableList(topList);
  }

  /**
   * Assigned in initComponents, not at declaration.
   */
  private WizardList wizardList;

  public WizardChooserStep(SetupWizard wizard) {
    super(wizard, className);
    init();
  }

  /**
   * Returns null when no entry is selected, which validateSelection treats as no choice made.
   */
  public IntegrationConfig getSelectedType() {
    WizardEntry wizardEntry = wizardList.getSelectedEntry();
    if (wizardEntry != null) {
      return wizardEntry.getSelectedVersion();
    }
    return null;
  }

  /**
   * Finds the first catalog entry with a version of that id, selects that version, then selects
   * the entry in the list; for example, the id of one group version selects the group row with
   * that version. An unknown id changes nothing.
   */
  public void selectWizardType(int id) {
    wizards.stream().filter(entry -> entry.getVersions().stream().anyMatch(config -> config.getId() == id)).findFirst()
            .ifPresent(appServer -> {
      appServer.selectVersion(id);
      wizardList.setSelectedEntry(appServer);
    });
  }

  @Override
  protected String getTitle() {
    return FrontendMessages.getMessage("choose.integration.wizard.label");
  }

  @Override
  public boolean validateSelection() {
    // Called before the selection is read.
    wizardList.finishEditing();
    if (getSelectedType() == null) {
      wizardList.requestFocus();
      DialogUtil.showMessage(this, FrontendMessages.getMessage("select.integration.wizard.alert"), null, JOptionPane.WARNING_MESSAGE);
      return false;
    } else {
      return super.validateSelection();
    }
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    headerComponent.setVisible(false);
    wizardList = new WizardList(this);
  }

  @Override
  protected void addListeners() {
    super.addListeners();

    wizardList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent evt) {
        // A double-click on a selected entry advances the dialog.
        if (SwingLafUtils.isDoubleClick(evt) && wizardList.getSelectedEntry() != null) {
          getDialog().next();
        }
      }
    });
  }

  @Override
  public JPanel createPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

    panel.add(new MultiLineLabel(FrontendMessages.getText("integration.wizard.choose.appserver", "This wizard integrates your application server or remote application " +
                                                          "with ZendeNo. Choose the appropriate wizard from the list below.\n\n" +
                                                          "If your application server is not listed, choose \"[Generic application server]\" " +
                                                          "to get step-by-step instructions for manual integration")), "growx");
    // Placed on a new row after a paragraph gap, and it takes the leftover vertical space.
    panel.add(wizardList, "newline para, grow, pushy");

    return panel;
  }

  @Override
  public boolean printSummary(Console console) throws UserCanceledException {
    console.println(FrontendMessages.getMessage("zendeno.integration.wizard.welcome.console"));
    console.println();
    WizardEntry wizardEntry = null;
    // Repeats the search-then-choose cycle until the user picks an entry, since askOption can
    // return a negative index.
    do {
      List<WizardEntry> selectableWizards = selectWizards(console);

      int index = console.askOption(FrontendMessages.getMessage("choose.integration.wizard.console"),
          getNames(selectableWizards), null, selectableWizards.size() == 1 ? 0 : -1, true, true);
      if (index >= 0) {
        wizardEntry = selectableWizards.get(index);
      }
    } while (wizardEntry == null);
    wizardList.setSelectedEntry(wizardEntry);

    // Runs after the entry is selected, so the list configures the chosen entry.
    wizardList.configureFromConsole(console);

    return true;
  }

  private List<WizardEntry> selectWizards(Console console) throws UserCanceledException {
    // Option 0 means search by keyword; any other answer lists everything.
    int option = console.askOption(FrontendMessages.getMessage("find.integration.wizard.console"),
        new String[]{FrontendMessages.getMessage("search.by.keyword.console"), FrontendMessages.getMessage("list.all.wizards.console")}, null, 0);

    List<WizardEntry> selectableWizards;
    // Loops until the result is non-empty; the list-all branch matches every entry because null
    // keywords match anything.
    do {
      if (option == 0) {
        String[] keywords = null;
        do {
          // Blank input asks again, because keywords stays null until a non-empty line is entered.
          String keywordsLine = console.askString(FrontendMessages.getMessage("enter.ide.keywords.console"), null).trim();
          if (!keywordsLine.isEmpty()) {
            // Splits on single spaces, so "a  b" gives ["a", "", "b"]; the empty token matches
            // every name, because contains("") is true.
            keywords = keywordsLine.split(" ");
            for (int i = 0; i < keywords.length; i++) {
              // Lowercased to match the lowercased display names, which makes the search
              // case-insensitive.
              keywords[i] = keywords[i].toLowerCase();
            }
          }
        } while (keywords == null);
        selectableWizards = filterWizards(keywords);
        if (selectableWizards.isEmpty()) {
          // When no entry matches, the user chooses to search again (0) or list all; either way
          // the outer loop runs again.
          option = console.askOption(FrontendMessages.getMessage("no.integration.wizards.found.console"),
              new String[]{FrontendMessages.getMessage("search.again.console"), FrontendMessages.getMessage("list.all.wizards.console")}, null, 0);
        }
      } else {
        selectableWizards = filterWizards((String[])null);
      }
    } while (selectableWizards.isEmpty());
    return selectableWizards;
  }

  private String[] getNames(List<WizardEntry> list) {
    String[] names = new String[list.size()];
    int i = 0;
    for (WizardEntry entry : list) {
      names[i++] = entry.getDisplayName();
    }
    return names;
  }

  private List<WizardEntry> filterWizards(String[] keywords) {
    List<WizardEntry> result = new ArrayList<WizardEntry>();
    for (WizardEntry wizard : wizards) {
      if (matchesKeywords(wizard.getDisplayName().toLowerCase(), keywords)) {
        result.add(wizard);
      }
    }
    return result;
  }

  /**
   * All keywords must occur as substrings: ["web", "logic"] matches a name containing both, in any
   * order, but fails if either one is missing.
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
