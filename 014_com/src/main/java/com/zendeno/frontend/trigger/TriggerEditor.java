/*
 * Edits a single trigger through a multi-phase wizard, starting with a trigger-type phase and then
 * the pages of the chosen type. setSession loads an existing trigger, or clears the wizard for a
 * new one, and then rebuilds the phases. Choosing a type and entering the "defineRest" phase calls
 * reloadTriggerType, which creates a fresh trigger and builds that type's pages. Each type's
 * TriggerTypeWizard is cached in typeCache and re-initialised every time it is used. The editor
 * listens to the trigger's property changes from load until cancel or hide.
 */
package com.zendeno.frontend.trigger;

import com.welneria.framework.gui.YesNo;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.configwizard.ConfigDialog;
import com.zendeno.frontend.b.j.config.MethodsPage;
import com.zendeno.frontend.b.j.config.TriggerConfigBase;
import com.zendeno.frontend.b.j.config.TriggerTypePage;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wizard dialog for creating and modifying triggers.
 */
public class TriggerEditor extends ConfigDialog<Trigger>
{
    /**
     * Phase name of the type-selection page, which buildPhases always adds first and setSession
     * always returns to.
     */
    public static final String TYPE_KEY = "platform";

    protected TriggerTypePage typeSelector;

    /**
     * Trigger being edited, either loaded by setSession or newly created by reloadTriggerType;
     * null while creating before a type is chosen.
     */
    private Trigger trigger;
    private TriggerTypeWizard triggerType;
    /**
     * Null-free editor pages of the current type; null until a type is known, which is what
     * switches the "defineRest" phase on in buildPhases.
     */
    private TriggerConfigBase[] editorPanels;
    /**
     * Set at the end of initialize, so buildPhases adds panels to the page only once typeSelector
     * exists.
     */
    private boolean initialized = false;
    /**
     * Last phase shown, passed to the wizard's validate as the page being left.
     */
    protected String currentPage = "";
    /**
     * Set only by the list-panel constructor; initSettings reads from it when the editor is not
     * session bound.
     */
    private TriggerListPanel owner2;
    /**
     * Type of a trigger loaded through setSession; reloadTriggerType does not update it.
     */
    private TriggerType kind;
    /**
     * One wizard per trigger type, reused across triggers.
     */
    private Map<TriggerType, TriggerTypeWizard> typeCache;

    /**
     * Creates a trigger editor for the given trigger list panel.
     * @param sessionSettingsPage trigger list panel
     */
    public TriggerEditor(TriggerListPanel sessionSettingsPage) {
        super(sessionSettingsPage.getConfig());
        this.owner2 = sessionSettingsPage;
        initialize();
    }

    public TriggerEditor(SessionFrame frame) {
        super(frame);
        initialize();
    }

    protected void initialize() {
        super.initialize();
        typeCache = new HashMap<TriggerType, TriggerTypeWizard>();
        createTypeSelector();
        initialized = true;
    }

    @Override
    protected String createSidebar() {
        return null;
    }

    @Override
    protected String getInitialPhase() {
        // An existing trigger opens on its first editor page, or on the second page when the
        // editor is session bound.
        if (trigger != null)
            return editorPanels[isSessionBound() ? 1 : 0].getName();

        return super.getInitialPhase();
    }

    /**
     * Trigger list the edited trigger belongs to: the session configuration's triggers when
     * session bound, otherwise the owning list panel's current items.
     */
    public List<Trigger> initSettings() {
        if (isSessionBound())
            return getSessionDialog().getSessionConf().getTriggerSettings().getTriggers();
        else
            return owner2.getCurrentItems();
    }

    public TriggerType getKind() {
        return kind;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public TriggerTypeWizard getTriggerType() {
        return triggerType;
    }

    /**
     * Returns the methods page among the current editor panels or null if there is none.
     * @return methods page or null
     */
    public MethodsPage findPlatformEditor() {
        // Editor pages exist only while "defineRest" is off, so null is returned before a type has
        // been loaded.
        if (!isDefineRestEnabled()) {
            for (TriggerConfigBase editorPanel : editorPanels) {
                if (editorPanel instanceof MethodsPage) {
                    return (MethodsPage) editorPanel;
                }
            }
        }
        return null;
    }

    /**
     * Runs when the wizard enters "defineRest": it reads the selected type, creates a new trigger
     * of that type, builds the type's pages and rebuilds the phases. Passing false to
     * setEditorsEnabled fills the new pages from the trigger without reloading the type selector.
     */
    public void reloadTriggerType() {
        TriggerType triggerType = typeSelector.getConfigWizard();
        this.triggerType = addTask(triggerType);
        trigger = triggerType.createTrigger();
        this.triggerType.init(this);
        editorPanels = nonNullEditors(this.triggerType.getEditorPanels());
        reset();
        trigger.addPropertyChangeListener(this);
        setEditorsEnabled(false);
    }

    private TriggerTypeWizard addTask(TriggerType triggerType) {
        // Creates the wizard on the first request for a type; later requests return the same
        // instance.
        return typeCache.computeIfAbsent(triggerType, TriggerTypeWizard::forKind);
    }

    /**
     * A null trigger puts the wizard into create mode with only the type phase, and a non-null
     * trigger loads its type's pages in modify mode. It always jumps back to the type phase before
     * the phases are rebuilt and the editors are refilled.
     */
    public void setSession(Trigger trigger) {
        this.trigger = trigger;
        setFinished(false);
        setChanged(false);

        clearPanel();
        gotoPhase(TYPE_KEY);
        if (trigger == null) {
            editorPanels = null;
            triggerType = null;
            kind = null;
            setDefineRestEnabled(true);
            setWizardTitle("Create Trigger");
        } else {
            kind = TriggerType.findByTrigger(trigger);
            triggerType = addTask(kind);
            triggerType.init(this);
            editorPanels = nonNullEditors(triggerType.getEditorPanels());
            setWizardTitle("Modify Trigger");
            trigger.addPropertyChangeListener(this);
        }

        reset();
        setEditorsEnabled(true);
    }

    /**
     * With true, the type selector is refilled from the trigger as well. Editor pages are refilled
     * only when they exist, that is, when "defineRest" is off.
     */
    public void setEditorsEnabled(boolean enabled) {
        if (enabled) {
            typeSelector.readFromTrigger();
        }

        if (!isDefineRestEnabled()) {
            for (TriggerConfigBase editorPanel : editorPanels) {
                editorPanel.readFromTrigger();
            }
        }
    }

    public void onPhaseChanged(String newPhase) {
        // Entering "defineRest" builds the chosen type's pages and moves straight on, so
        // currentPage is not set to it.
        if (newPhase.equals(TYPE_KEY)) {
            typeSelector.onShow();
        } else if (newPhase.equals("defineRest")) {
            reloadTriggerType();
            gotoNextPhase();
            return;
        } else if (editorPanels != null) {
            // A false result from the type's validate keeps currentPage unchanged and skips
            // showing the page.
            if (!triggerType.validate(newPhase, currentPage))
                return; //can't leave page

            for (TriggerConfigBase editorPanel : editorPanels) {
                if (editorPanel.getName().equals(newPhase)) {
                    editorPanel.onShow();
                }
            }
        }
        currentPage = newPhase;
    }

    /**
     * Closes the trigger editor without saving any changes.
     * Asks for confirmation if there are unsaved changes.
     */
    public synchronized void cancel() {
        // Asks only when there are unsaved changes; a NO answer aborts the cancel and leaves the
        // dialog open.
        if (isChanged() && IconLoader.showConfirmDialog(this, "Confirm cancel", "Discard all changes to this trigger?", YesNo.YES, YesNo.NO, 3) == YesNo.NO)
            return;

        if (isChanged() && PlatformUtils.current.isLinux()) {
            try {
                // short delay before closing on this platform
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
        }
        // Detaches from the discarded trigger so its later property changes no longer reach this
        // editor.
        if (trigger != null)
            trigger.removePropertyChangeListener(this);
        setFinished(true);
        super.cancel();
    }

    @Override
    public void setVisible(boolean v) {
        // Hiding the dialog also detaches from the trigger; showing it does not attach again.
        if (!v && trigger != null)
            trigger.removePropertyChangeListener(this);
        super.setVisible(v);
    }

    protected void buildPhases() {
        // "defineRest" is active exactly when no type pages exist, so phases end after the type
        // phase until a type is loaded.
        setDefineRestEnabled(editorPanels == null);
        addPhase(TYPE_KEY, "Trigger type");

        if (!isDefineRestEnabled()) {
            setWizardTitle("Trigger Wizard - " + triggerType.getKind().toString());
            for (TriggerConfigBase editorPanel : editorPanels) {
                // Sub-phases are added without a parent name; either way each page is registered
                // under its own name, which onPhaseChanged matches.
                if (editorPanel.isSubPhase())
                    addSubPhase(null, editorPanel.getName(), editorPanel.getPhaseTitle());
                else
                    addPhase(editorPanel.getName(), editorPanel.getPhaseTitle());
                registerPanel(editorPanel, editorPanel.getName());
            }
        }
        if (initialized) {
            addEditorsToPage();
        }
    }

    protected void createTypeSelector() {
        typeSelector = new TriggerTypePage(this);
        addEditorsToPage();
    }

    protected boolean hasBackButton() {
        return true;
    }

    private void addEditorsToPage() {
        addPanel(typeSelector);
        if (!isDefineRestEnabled()) {
            for (TriggerConfigBase triggerConfigBase : editorPanels) {
                addPanel(triggerConfigBase);
            }
        }
    }

    /**
     * Drops null entries while keeping order; for example [A, null, B] becomes [A, B]. A null
     * array stays null, so "defineRest" remains on.
     */
    private TriggerConfigBase[] nonNullEditors(TriggerConfigBase[] editorPanels2) {
        if (editorPanels2 == null)
            return null;

        List<TriggerConfigBase> nonNull = new ArrayList<TriggerConfigBase>(editorPanels2.length);
        for (TriggerConfigBase triggerConfigBase : editorPanels2) {
            if (triggerConfigBase != null)
                nonNull.add(triggerConfigBase);
        }
        return nonNull.toArray(new TriggerConfigBase[nonNull.size()]);
    }
}
