/*
 * Wizard dialog that creates or edits a single trigger. The fixed type page comes first, followed
 * by pages supplied by a per-type TriggerPanelBase, which is cached in kindCache. setTrigger
 * prepares editing of an existing trigger, or creation when given null. A change to the
 * "defineRest" field calls refreshKind, which swaps in a fresh trigger of the selected type and
 * rebuilds the pages. While a trigger is loaded, the wizard listens to its property changes, and
 * close or hiding the dialog detaches that listener.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.sessions.triggers.wizard.HeaderPage;
import com.zendeno.frontend.sessions.triggers.wizard.TriggerPage;
import com.zendeno.frontend.probes.trigger.TriggerPanel;
import com.zendeno.frontend.savedlist.ItemEditorDialog;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerType;
import com.welneria.framework.gui.YesNo;
import com.sylanex.gui.util.Flags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TriggerWizard extends ItemEditorDialog<Trigger> {
  public static final String PLATFORM_KEY = "platform";
  private static final String WIZARD_KEY = "zendeno.sessions.triggers.wizard";
  private static final String EVENTS_KEY = "zendeno.sessions.triggers.events";
  protected TriggerPanel typePage;

  private Trigger trigger;
  /**
   * Panel provider for the current trigger type; it supplies the type-specific pages and decides
   * which field changes they react to.
   */
  private TriggerPanelBase kindInfo;
  private TriggerPage[] pages;
  /**
   * Becomes true only at the end of initialize. Until then buildPages does not add pages to the
   * panel, because typePage is still unset.
   */
  private boolean initialized = false;
  /**
   * Name of the last field handled by onFieldChanged, which kindInfo.accepts consults for the next
   * change.
   */
  protected String lastPage = "";
  private TriggerListPanel listPanel;
  private TriggerType kind;
  /**
   * One panel provider per type, reused on later switches back to that type.
   */
  private Map<TriggerType, TriggerPanelBase> kindCache;

  /**
   * Returns null for null input, and otherwise a compacted copy: [A, null, B] becomes [A, B].
   */
  private TriggerPage[] withoutNulls(TriggerPage[] pages) {
    if (pages == null) return null;
    ArrayList<TriggerPage> list = new ArrayList<TriggerPage>(pages.length);
    for (TriggerPage page : pages) if (page != null) list.add(page);
    return list.toArray(new TriggerPage[list.size()]);
  }

  public TriggerWizard(TriggerListPanel listPanel) {
    // Only this constructor sets listPanel, which getCurrentTriggers reads when the wizard is not
    // windowed.
    super(listPanel.getContext());
    this.listPanel = listPanel;
    initialize();
  }

  public TriggerWizard(MainWindow mainWindow) {
    super(mainWindow);
    initialize();
  }

  protected void initialize() {
    super.initialize();
    kindCache = new HashMap<TriggerType, TriggerPanelBase>();
    initTypePage();
    initialized = true;
  }

  protected String getWizardTopic() {
    return WIZARD_KEY;
  }

  public String getHelpTopic() {
    return EVENTS_KEY;
  }

  public List<Trigger> getCurrentTriggers() {
    // A windowed wizard reads the session window's trigger configuration. Otherwise it reads the
    // triggers shown in the owning list panel.
    if (isWindowed()) return getSessionWindow().getSettings().getTriggerConfig().getActions();
    else return listPanel.getTriggers();
  }

  public TriggerType getKind() {
    return kind;
  }

  public Trigger getItem() {
    return trigger;
  }

  public TriggerPanelBase getKindInfo() {
    return kindInfo;
  }

  public HeaderPage getHeaderPage() {
    if (!isEmpty()) {
      // Returns the first header page, or null when isEmpty reports there are none.
      for (TriggerPage page : pages) if (page instanceof HeaderPage) return (HeaderPage)page;
    }
    return null;
  }

  public void refreshKind() {
    TriggerType newTriggerType = typePage.getSelectedKind();
    kindInfo = getOrCreateKindInfo(newTriggerType);
    // A new trigger of the chosen type replaces the current one, so values entered under the
    // previous type are not carried over.
    trigger = newTriggerType.createTrigger();
    kindInfo.setOwner(this);
    // The page set is replaced before rebuildPages, so the rebuilt wizard shows only the new
    // type's pages.
    pages = withoutNulls(kindInfo.getPages());
    rebuildPages();
    trigger.addPropertyChangeListener(this);
    refreshPages(false);
  }

  private TriggerPanelBase getOrCreateKindInfo(TriggerType triggerType) {
    TriggerPanelBase kindInfo = kindCache.get(triggerType);
    if (kindInfo == null) {
      kindInfo = TriggerPanelBase.forKind(triggerType);
      kindCache.put(triggerType, kindInfo);
    }
    return kindInfo;
  }

  public void setTrigger(Trigger trigger) {
    this.trigger = trigger;
    // Acceptance and modified state are reset before loading, and the type page is selected first
    // in both modes.
    setAccepted(false);
    setModified(false);
    resetPages();
    selectPage(PLATFORM_KEY);
    // Null means create mode: no pages beyond the type page and no type yet, so Finish is enabled.
    if (trigger == null) {
      pages = null;
      kindInfo = null;
      kind = null;
      setFinishEnabled(true);
      setDialogTitle("Create Trigger");
    } else {
      kind = TriggerType.typeOf(trigger);
      kindInfo = getOrCreateKindInfo(kind);
      kindInfo.setOwner(this);
      pages = withoutNulls(kindInfo.getPages());
      setDialogTitle("Modify Trigger");
      trigger.addPropertyChangeListener(this);
    }
    rebuildPages();
    // true also reloads the type page, so it shows the type of the trigger being edited.
    refreshPages(true);
  }

  public void refreshPages(boolean reloadTypePage) {
    if (reloadTypePage) typePage.loadFromSession();
    if (!isEmpty()) {
      for (TriggerPage page : pages) page.loadFromSession();
    }
  }

  protected String getInitialPage() {
    // Editing starts on the first type-specific page, or the second when windowed. That case needs
    // at least two pages.
    if (trigger != null) return pages[isWindowed() ? 1 : 0].getName();
    return super.getInitialPage();
  }

  public void onFieldChanged(String fieldName) {
    // The platform field only changes what is editable on the type page, and is then recorded as
    // lastPage.
    if (fieldName.equals(PLATFORM_KEY)) typePage.updateEditable();
    else if (fieldName.equals("defineRest")) {
      // Picking the rest of the definition rebuilds the trigger and pages. It returns early, so
      // lastPage keeps its previous value.
      refreshKind();
      refreshLayout();
      return;
    } else if (pages != null) {
      // Ignored unless the type's panel accepts this field after the previously handled one. A
      // rejected field also leaves lastPage unchanged.
      if (!kindInfo.accepts(fieldName, lastPage)) return;
      for (TriggerPage page : pages) {
        // Every page whose name matches the changed field refreshes its editable state.
        if (page.getName().equals(fieldName)) page.updateEditable();
      }
    }
    lastPage = fieldName;
  }

  public synchronized void close() {
    // With unsaved changes, answering No keeps the wizard open.
    if (isModified() && GuiHelper.selectEnum(this, "Discard all changes to this trigger?",
        YesNo.YES, YesNo.NO, 3) == YesNo.NO) return;
    if (isModified() && Flags.isSlowMode()) {
      // In slow mode a modified wizard pauses 300 ms before closing. An interruption only ends the
      // pause early.
      try {
        Thread.sleep(300);
      } catch (InterruptedException e) {
      }
    }
    // Detaches from the trigger before closing so later edits to it no longer reach this wizard.
    if (trigger != null) trigger.removePropertyChangeListener(this);
    setAccepted(true);
    super.close();
  }

  public void setVisible(boolean visible) {
    // Hiding also detaches the listener, since the dialog can be hidden without going through
    // close.
    if (!visible && trigger != null) trigger.removePropertyChangeListener(this);
    super.setVisible(visible);
  }

  protected boolean canClose() {
    return true;
  }

  protected void buildPages() {
    // Finish is available only when there are no type-specific pages to complete.
    setFinishEnabled(pages == null);
    addWizardPage(PLATFORM_KEY, "Trigger type");
    if (!isEmpty()) {
      setDialogTitle("Trigger Wizard - " + kindInfo.getType().toString());
      for (TriggerPage page : pages) {
        // Header pages are inserted through addPageAfter with a null anchor. All other pages are
        // appended in the order the type's panel lists them.
        if (page.isHeader()) addPageAfter(null, page.getName(), page.getPageTitle());
        else addWizardPage(page.getName(), page.getPageTitle());
        registerPage(page, page.getName());
      }
    }
    // Before initialize has finished, only the page names are registered. The pages are added to
    // the panel once typePage exists.
    if (initialized) addPagesToPanel();
  }

  private void addPagesToPanel() {
    addPageToPanel(typePage);
    if (!isEmpty()) for (TriggerPage page : pages) addPageToPanel(page);
  }

  protected void initTypePage() {
    // typePage has to exist before addPagesToPanel, which adds it ahead of any type-specific
    // pages.
    typePage = new TriggerPanel(this);
    addPagesToPanel();
  }
}
