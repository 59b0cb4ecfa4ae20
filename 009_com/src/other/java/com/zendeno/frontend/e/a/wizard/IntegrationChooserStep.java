/*
 * Lets the user pick the server integration to run, either from a GUI table or through a console
 * dialog. A fixed list of ServerChoice entries is built once per instance: four pinned entries
 * first, then the rest sorted by name, with several versions of one server grouped into a single
 * entry. The GUI reads the current IntegrationType of the selected row. The console narrows the
 * list by keyword or lists it all, asks for an entry, and then lets the table ask for a version.
 */
package com.zendeno.frontend.e.a.wizard;

import com.welneria.framework.gui.MultiLineLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.app.AppMode;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.appserver.IntegrationType;
import com.zendeno.frontend.integration.appserver.IntegrationWizard;
import com.zendeno.frontend.integration.appserver.WizardStep;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class IntegrationChooserStep extends WizardStep {
  private static final String className = IntegrationChooserStep.class.getName();

  /**
   * IntegrationType values are looked up by id and used either directly as entries or grouped
   * through ServerChoice.create, which drops null lookups.
   */
  private final IntegrationType choice30 = IntegrationType.forId(30);
  private final IntegrationType jboss28 = IntegrationType.forId(28);
  private final IntegrationType jboss75 = IntegrationType.forId(75);
  private final IntegrationType jboss79 = IntegrationType.forId(79);
  private final IntegrationType jboss81 = IntegrationType.forId(81);
  private final IntegrationType choice96 = IntegrationType.forId(96);
  private final IntegrationType choice99 = IntegrationType.forId(99);
  private final IntegrationType choice32 = IntegrationType.forId(32);
  private final IntegrationType choice200 = IntegrationType.forId(200);
  private final IntegrationType choice92 = IntegrationType.forId(92);
  private final IntegrationType resin26 = IntegrationType.forId(26);
  private final IntegrationType resin67 = IntegrationType.forId(67);
  private final IntegrationType resin83 = IntegrationType.forId(83);
  private final IntegrationType choice31 = IntegrationType.forId(31);
  private final IntegrationType choice94 = IntegrationType.forId(94);
  private final IntegrationType choice106 = IntegrationType.forId(106);
  private final IntegrationType choice68 = IntegrationType.forId(68);
  private final IntegrationType choice70 = IntegrationType.forId(70);
  private final IntegrationType choice107 = IntegrationType.forId(107);
  private final IntegrationType choice86 = IntegrationType.forId(86);
  private final IntegrationType choice100 = IntegrationType.forId(100);
  private final IntegrationType choice101 = IntegrationType.forId(101);

  /**
   * Field initializers run in textual order after super(...), so this must stay below the
   * IntegrationType fields it reads; it is set before the constructor calls initialize().
   */
  public final List<ServerChoice> wizards = buildWizardList();

  private ChoiceTable choiceTable;

  private List<ServerChoice> buildWizardList() {

    boolean ideaPlugin = AppMode.isIdeaPlugin();

    // These four keep this fixed order at the head of the list and are never sorted.
    List<ServerChoice> ordered = new ArrayList<>();
    ordered.add(choice100);
    ordered.add(choice101);
    ordered.add(choice106);
    ordered.add(choice68);

    List<ServerChoice> regular = new ArrayList<>();
    regular.add(choice30);
    regular.add(choice96);
    // A group lists its types in the order passed and preselects the first, so JBoss starts at
    // jboss81 and Resin starts at resin83.
    regular.add(ServerChoice.create("JBoss", jboss81, jboss79, jboss75, jboss28));
    regular.add(choice99);
    regular.add(choice32);
    regular.add(choice200);
    regular.add(choice92);
    regular.add(ServerChoice.create("Resin", resin83, resin67, resin26));
    regular.add(choice31);
    regular.add(choice94);
    regular.add(choice70);
    // choice107 is offered only when AppMode.isIdeaPlugin() is true.
    if (ideaPlugin) {
      regular.add(choice107);
    }
    regular.add(choice86);
    // Sorting uses ServerChoice.compareTo, a case-insensitive name comparison, and only this group
    // is reordered before it is appended.
    regular.sort(Comparator.naturalOrder());
    ordered.addAll(regular);
    return Collections.unmodifiableList(ordered);
  }

  public IntegrationChooserStep(IntegrationWizard integrationWizard) {
    super(integrationWizard, className);
    initialize();
  }

  /**
   * Returns a Choice object specified in the dialog, or null if no valid selection has been made.
   */
  public IntegrationType getSelectedChoice() {
    // The row is a ServerChoice, and the result is the version currently selected inside it, for
    // example jboss79 once that version was applied to the JBoss entry.
    ServerChoice selectedWizard = (ServerChoice)choiceTable.getSelectedItem();
    if (selectedWizard != null) {
      return selectedWizard.getSelected();
    } else {
      return null;
    }
  }

  /**
   * Selects the specified choice in the table, if it exists.
   *
   * @param id ID of the choice to select.
   */
  public void selectChoice(int id) {
    // Takes the first entry that holds a type with this id, selects that type inside the entry,
    // then selects the entry's row; an unknown id changes nothing.
    wizards.stream().filter(wizard -> wizard.getChoices().stream().anyMatch(choice -> choice.getId() == id)).findFirst().ifPresent(wizard -> {
      wizard.selectById(id);
      choiceTable.setSelectedItem(wizard);
    });
  }

  @Override
  protected String getTitleText() {
    return FrontendMessages.getMessage("choose.integration.wizard.label");
  }

  @Override
  public boolean validateSelection() {
    choiceTable.stopEditing();
    // With nothing selected, the table gets focus, a message is shown and false is returned.
    if (getSelectedChoice() == null) {
      choiceTable.requestFocus();
      Resources.showMessage(this, FrontendMessages.getMessage("select.integration.wizard.alert"), null, 2);
      return false;
    } else {
      return super.validateSelection();
    }
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    headerComponent.setVisible(false);
    choiceTable = new ChoiceTable(this);
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    choiceTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A double-click advances the wizard as goNext does; clicks are ignored while no row is
        // selected.
        if (e.getClickCount() == 2 && choiceTable.getSelectedItem() != null) {
          getWizardDialog().goNext();
        }
      }
    });
  }

  @Override
  public JPanel buildPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
    panel.add(new MultiLineLabel(FrontendMessages.getText("integration.wizard.choose.appserver", "This wizard integrates your application server or remote application with ZendeNo. Choose the appropriate wizard from the list below.\n\n" +
            "If your application server is not listed, choose \"[Generic application server]\" to get step-by-step instructions for manual integration")), "growx");
    panel.add(choiceTable, "newline para, grow, pushy");
    return panel;
  }

  @Override
  public boolean runConsole(Console console) throws UserCanceledException {
    console.println(FrontendMessages.getMessage("zendeno.integration.wizard.welcome.console"));
    console.println();
    ServerChoice selectedWizard = null;
    // Search and choice repeat until an entry is picked, and a negative answer starts a new
    // search. A single match is offered as default index 0; otherwise there is no default (-1).
    do {
      List<ServerChoice> currentlyFilteredWizards = chooseWizardList(console);

      int choice = console.askOption(FrontendMessages.getMessage("choose.integration.wizard.console"), toNames(currentlyFilteredWizards), null, currentlyFilteredWizards.size() == 1 ? 0 : -1, true, true);
      if (choice >= 0) {
        selectedWizard = currentlyFilteredWizards.get(choice);
      }
    } while (selectedWizard == null);

    // The chosen entry becomes the table selection, and choiceTable.runConsole then asks the
    // active detail panel for a version.
    choiceTable.setSelectedItem(selectedWizard);
    choiceTable.runConsole(console);
    return true;
  }

  private List<ServerChoice> chooseWizardList(Console console) throws UserCanceledException {
    List<ServerChoice> currentlyFilteredWizards;
    // Option 0 searches by keyword and is the default; option 1 lists all entries.
    int option = console.askOption(FrontendMessages.getMessage("find.integration.wizard.console"), new String[]{FrontendMessages.getMessage("search.by.keyword.console"), FrontendMessages.getMessage("list.all.wizards.console")}, null, 0);
    while (true) {
      if (option == 0) {
        String[] keywords = null;
        do {
          // Blank input is asked again; otherwise the text is split on single spaces and
          // lowercased, so " Res IN " becomes ["res", "in"].
          String str = console.askString(FrontendMessages.getMessage("enter.ide.keywords.console"), null).trim();
          if (str.length() > 0) {
            keywords = str.split(" ");
            for (int i = 0; i < keywords.length; i++) {
              keywords[i] = keywords[i].toLowerCase();
            }
          }
        } while (keywords == null);

        currentlyFilteredWizards = findWizards(keywords);

        // When nothing matches, the user may search again (0) or list all entries, and the loop
        // runs again with that answer.
        if (currentlyFilteredWizards.isEmpty()) {
          option = console.askOption(FrontendMessages.getMessage("no.integration.wizards.found.console"), new String[]{FrontendMessages.getMessage("search.again.console"), FrontendMessages.getMessage("list.all.wizards.console")}, null, 0);
          continue;
        }
      } else {
        // A null keyword array matches every entry.
        currentlyFilteredWizards = findWizards((String[])null);
      }
      if (!currentlyFilteredWizards.isEmpty()) {
        break;
      }
    }
    return currentlyFilteredWizards;
  }

  private String[] toNames(List<ServerChoice> wizardList) {
    // The names keep the list order, so the index that askOption returns picks the same entry from
    // the list.
    String[] ides = new String[wizardList.size()];
    int i = 0;
    for (ServerChoice wizard : wizardList) {
      ides[i++] = wizard.getName();
    }
    return ides;
  }

  private List<ServerChoice> findWizards(String[] keywords) {
    List<ServerChoice> result = new ArrayList<ServerChoice>();
    for (ServerChoice integrationWizard : wizards) {
      // Names are lowercased to match the lowercased keywords, so the search ignores case.
      if (matchesKeywords(integrationWizard.getName().toLowerCase(), keywords)) {
        result.add(integrationWizard);
      }
    }
    return result;
  }

  private boolean matchesKeywords(String ide, String[] keywords) {
    if (keywords == null) {
      return true;
    }

    // Every keyword must appear as a substring: "res in" matches Resin because "resin" contains
    // both parts, and the empty keywords that doubled spaces produce match any name.
    for (String keyword : keywords) {
      if (!ide.contains(keyword)) {
        return false;
      }
    }

    return true;
  }
}
