package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.util.ModelObject;
import com.welneria.framework.wizard.WizardPanel2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.triggers.editor.ItemSelectionDialog;
import com.zendeno.frontend.trigger.CpuThresholdPage;
import com.zendeno.frontend.trigger.HeapThresholdPage;
import com.zendeno.frontend.trigger.InterceptedMethodsEditor;
import com.zendeno.frontend.trigger.TimerEditor;
import com.zendeno.frontend.trigger.TriggerEditor2;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger2.CpuThresholdTrigger;
import com.zendeno.trigger2.HeapThresholdTrigger;
import com.zendeno.trigger2.MethodInvocationTrigger;
import com.zendeno.trigger2.TimerTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Dialog for creating and editing a trigger: the trigger type comes first, then the pages of that
 * type. A new trigger is created when the type page is left (WizardPanel2.DEFINE_REST).
 */
public class TriggerEditDialog extends ItemSelectionDialog {

  public static final String TRIGGER_WIZARD_KEY = "zendeno.sessions.triggers.wizard";

  private TriggerTypePage typePage;
  private Trigger trigger;
  private List pages;
  /**
   * One page list per trigger class, so switching back to a type reuses its pages.
   */
  private Map pagesByClass = new HashMap();
  private AppFrame parentComponent;

  public TriggerEditDialog(TriggerListPanel listPanel) {
    super(listPanel.getOwner());
    initialize();
  }

  public TriggerEditDialog(FrontendFrame frame) {
    super(frame);
    initialize();
  }

  @Override
  protected String createSidebar() {
    return TRIGGER_WIZARD_KEY;
  }

  public Trigger getTrigger() {
    return trigger;
  }

  /**
   * A null trigger starts the creation of a new one with only the type page; otherwise the pages of
   * the trigger's type edit it in place.
   */
  public void setTrigger(Trigger trigger) {
    this.trigger = trigger;
    clearActivePanel();
    if (trigger == null) {
      pages = null;
      setTitle("Create Trigger");
    } else {
      pages = getPages(trigger);
      setTitle("Modify Trigger");
      trigger.addPropertyChangeListener(this);
    }
    reset();
    loadPages();
    setCompleted(false);
    setDirty(false);
  }

  public void setParentComponent(AppFrame parentComponent) {
    this.parentComponent = parentComponent;
  }

  /**
   * Shows the dialog modally on the parent component (the session window if none was set) and
   * reports whether it was cancelled.
   */
  public boolean showAndIsCanceled() {
    showDialog(parentComponent != null ? parentComponent : getSession().getWindowHandle());
    return isCompleted();
  }

  public Trigger getEditedTrigger() {
    return trigger;
  }

  @Override
  public void applySelection(ModelObject selection) {
    setTrigger((Trigger)selection);
  }

  @Override
  public ModelObject showBusyOverlay() {
    return trigger;
  }

  private List getPages(Trigger trigger) {
    List list = (List)pagesByClass.get(trigger.getClass());
    if (list == null) {
      list = new ArrayList();
      if (trigger instanceof MethodInvocationTrigger) {
        list.add(new InterceptedMethodsEditor(this));
      } else if (trigger instanceof TimerTrigger) {
        list.add(new TimerEditor(this));
      } else if (trigger instanceof HeapThresholdTrigger) {
        list.add(new HeapThresholdPage(this));
      } else if (trigger instanceof CpuThresholdTrigger) {
        list.add(new CpuThresholdPage(this));
      }
      pagesByClass.put(trigger.getClass(), list);
    }
    return list;
  }

  private void loadPages() {
    typePage.onInit();
    if (pages != null) {
      for (Iterator it = pages.iterator(); it.hasNext(); ) {
        ((TriggerEditor2)it.next()).onInit();
      }
    }
  }

  @Override
  public void onPhaseRequested(String phase) {
    if (WizardPanel2.DEFINE_REST.equals(phase)) {
      // The chosen type creates the new trigger, and its pages follow the type page.
      trigger = typePage.getSelectedType().createTrigger();
      pages = getPages(trigger);
      trigger.addPropertyChangeListener(this);
      reset();
      loadPages();
      advance();
      return;
    }
    if (phase.equals(typePage.getName())) {
      typePage.activate();
    } else if (pages != null) {
      for (Iterator it = pages.iterator(); it.hasNext(); ) {
        TriggerEditor2 page = (TriggerEditor2)it.next();
        if (page.getName().equals(phase)) {
          page.activate();
        }
      }
    }
  }

  /**
   * With unsaved changes the user must confirm discarding them; answering No keeps the dialog open.
   */
  @Override
  public synchronized void cancel() {
    if (isChanged() && FrontendUtil.askEnumOption(this, "Discard all changes to this trigger?", YesNo.YES, YesNo.NO, 3) == YesNo.NO) {
      return;
    }
    if (trigger != null) {
      trigger.removePropertyChangeListener(this);
    }
    setCompleted(true);
    super.cancel();
  }

  @Override
  public void setVisible(boolean visible) {
    if (!visible && trigger != null) {
      trigger.removePropertyChangeListener(this);
    }
    super.setVisible(visible);
  }

  /**
   * Without a trigger only the type page exists and the rest of the phases is defined when it is
   * left.
   */
  @Override
  protected void buildPhases() {
    if (typePage == null) {
      typePage = new TriggerTypePage(this);
    }
    setRestDefined(pages == null);
    addStep(typePage.getName(), typePage.createTitleLabel());
    mapPanel(typePage, typePage.getName());
    addPanel(typePage);
    if (pages != null) {
      for (Iterator it = pages.iterator(); it.hasNext(); ) {
        TriggerEditor2 page = (TriggerEditor2)it.next();
        addStep(page.getName(), page.createTitleLabel());
        mapPanel(page, page.getName());
        addPanel(page);
      }
    }
  }

  @Override
  protected boolean hasBackButton() {
    return true;
  }
}
