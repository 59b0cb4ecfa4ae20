/*
 * A wizard that creates or edits one trigger. setTrigger with null enters rest mode, which shows
 * only the type page. Choosing a type then reaches defineTrigger through the "defineRest" phase.
 * For an existing trigger, setTrigger looks up the cached SettingsPage for its type, attaches it
 * and installs its non-null pages. The wizard listens for property changes on the trigger to track
 * edits, and cancel asks before discarding them. Platform names, triggers and the session come
 * from a SessionModel or from a TriggerListPanel host, and each constructor sets only one of the
 * two.
 */
package com.zendeno.frontend.triggers.ui;

import com.zendeno.frontend.FrontendUtil;
import com.app.core.PlatformInfo;
import com.app.ui.CascadeFrame;
import com.app.ui.YesNoOption;
import com.quavofen.ui.PhaseListener;
import com.quavofen.ui.Wizard;
import com.quavofen.ui.WizardDialog;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.SessionModel;
import com.zendeno.frontend.triggers.Trigger;
import com.zendeno.frontend.triggers.TriggerType;
import com.zendeno.frontend.triggers.pages.SettingsPanel;
import com.zendeno.frontend.settings.triggers.ui.pages.TypePage;

import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TriggerWizard extends Wizard implements PhaseListener, PropertyChangeListener {
    /**
     * This is the phase name of the type-selection page, and setTrigger always returns to it.
     */
    public static final String PLATFORM = "platform";

    private static final String HELP_TOPIC = "zendeno.sessions.triggers.wizard";
    private static final int DEFAULT_WIDTH = 700;
    private static final int DEFAULT_HEIGHT = 500;

    protected TypePage typePage;
    /**
     * Only cancel sets discarded, while any property change on the current trigger sets modified.
     */
    protected boolean discarded = false;
    protected boolean modified = false;

    private Trigger trigger;
    private SettingsPage triggerType;
    private SettingsPanel[] pages;
    private boolean initialized = false;
    /**
     * The last phase accepted by onPhaseChanged, passed to canChange as the page being left.
     */
    protected String currentPage = "";
    private SessionModel session;
    private TriggerListPanel host;

    /**
     * The type of the trigger given to setTrigger. It is null while creating a trigger, and
     * defineTrigger leaves it unchanged.
     */
    private TriggerType httpSessionBrowserType;

    /**
     * Holds one SettingsPage per trigger type, so the same object is reused, though each attach
     * still rebuilds its panels.
     */
    private Map<TriggerType, SettingsPage> typeCache;
    private CascadeFrame dialogSettings;

    public TriggerWizard(TriggerListPanel host) {
        super(null, "");
        this.host = host;
        initialize();
    }

    public TriggerWizard(SessionModel session) {
        super(null, "");
        this.session = session;
        initialize();
    }

    public void setDialogSettings(CascadeFrame dialogSettings) {
        this.dialogSettings = dialogSettings;
    }

    private void initialize() {
        typeCache = new HashMap<TriggerType, SettingsPage>();

        createModels();
        // This is set only after createModels has run, so any definePhases call before this point
        // skips layoutPages.
        initialized = true;
    }

    public List<String> getPlatformNames() {
        // The session takes priority when it is set; otherwise the host's owner supplies the
        // names.
        return session != null ? session.getSession().getPlatformNames() : host.getOwner().getPlatformNames();
    }

    public void setPlatformNames(List<String> platformNames) {
        // Names are stored only in host mode; in session mode the call has no effect.
        if (session == null) {
            host.getOwner().setPlatformNames(platformNames);
        }
    }

    public SessionModel getSession() {
        if (session == null) {
            // In host mode the session is whatever model the main window shows now, and it is null
            // when that model is not a SessionModel.
            GraphModel model = host.getOwner().getMainWindow().getCurrentModel();
            return model instanceof SessionModel ? (SessionModel)model : null;
        }
        return session;
    }

    public List<Trigger> getTriggers() {
        return session != null ? session.getSession().getTriggerSettings().getTriggers() : host.getTriggers();
    }

    public TriggerType getTriggerKind() {
        return httpSessionBrowserType;
    }

    public void propertyChange(PropertyChangeEvent e) {
        modified = true;
    }

    public boolean isDiscarded() {
        return discarded;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public SettingsPage getTriggerType() {
        return triggerType;
    }

    /**
     * Runs from the "defineRest" phase. It creates a fresh trigger of the type selected on the
     * type page, installs that type's pages, rebuilds the phases and starts listening.
     * refresh(false) leaves the type page as the user set it.
     */
    public void defineTrigger() {
        TriggerType type = typePage.getSelectedType();
        triggerType = getPage(type);
        trigger = type.createTrigger();
        triggerType.attach(this);
        // Null entries returned by getPages are dropped, so the later loops never meet a null
        // page.
        pages = withoutNulls(triggerType.getPages());
        rebuild();
        trigger.addPropertyChangeListener(this);
        refresh(false);
    }

    private SettingsPage getPage(TriggerType type) {
        // The first request for a type creates its page through newTriggerInstance and stores it.
        // Later requests for that type return the same object.
        SettingsPage page = typeCache.get(type);
        if (page == null) {
            page = type.newTriggerInstance();
            typeCache.put(type, page);
        }
        return page;
    }

    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
        // Both flags are reset so that a new edit starts out unmodified and not discarded.
        discarded = false;
        modified = false;
        clearActivePage();
        selectPhase(PLATFORM);
        // A null trigger means a new one is being created: no pages, no type, and only the type
        // page.
        if (trigger == null) {
            pages = null;
            triggerType = null;
            httpSessionBrowserType = null;
            setRestMode(true);
            setWizardTitle("Create Trigger");
        } else {
            httpSessionBrowserType = TriggerType.fromTrigger(trigger);
            triggerType = getPage(httpSessionBrowserType);
            triggerType.attach(this);
            pages = withoutNulls(triggerType.getPages());
            setWizardTitle("Modify Trigger");
            trigger.addPropertyChangeListener(this);
        }
        rebuild();
        // refresh(true) also reloads the type page so it shows the type of the trigger just set.
        refresh(true);
    }

    public void refresh(boolean updateTypePage) {
        if (updateTypePage) {
            typePage.refreshValues();
        }
        // In rest mode the pages may be null, so only the type page is refreshed.
        if (!isRest()) {
            for (SettingsPanel page : pages) {
                page.refreshValues();
            }
        }
    }

    protected String firstPhase() {
        if (trigger != null) {
            // For an existing trigger the wizard skips the type page. It starts at page index 0 in
            // host mode and index 1 with a session. With pages [A, B, C] and a session, it starts
            // at B, so session mode needs at least two pages.
            return pages[session == null ? 0 : 1].getName();
        } else {
            return super.firstPhase();
        }
    }

    public void onPhaseChanged(String phase) {
        if (phase.equals(PLATFORM)) {
            typePage.updateState();
        } else if (phase.equals("defineRest")) {
            // "defineRest" is a pseudo-phase that builds the trigger and moves straight on.
            // Returning here keeps it out of currentPage.
            defineTrigger();
            selectNext();
            return;
        } else if (pages != null) {
            // When the type vetoes the change, neither the page state nor currentPage is updated.
            if (!triggerType.canChange(phase, currentPage)) {
                return;
            }

            for (SettingsPanel page : pages) {
                if (page.getName().equals(phase)) {
                    page.updateState();
                }
            }
        }
        currentPage = phase;
    }

    public synchronized void cancel() {
        // The dialog appears only when there are unsaved edits, and answering NO keeps the wizard
        // open.
        if (isModified() && FrontendUtil.showChoiceDialog(this, "Discard all changes to this trigger?", YesNoOption.YES, YesNoOption.NO, 3) == YesNoOption.NO) {
            return;
        }

        // short pause on Aqua before closing
        if (isModified() && PlatformInfo.isAquaLookAndFeel()) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ie) {}
        }

        if (trigger != null) {
            // Detaching the listener stops later edits to this trigger from marking the wizard
            // modified. discarded is set before the base class closes.
            trigger.removePropertyChangeListener(this);
        }
        discarded = true;
        super.cancel();
    }

    /**
     * Checks the type page input first, then this page, whose validatePage copies its controls
     * into the trigger, then every installed page. The first failure stops the check before the
     * actions page is shown.
     */
    public void onPageChanged(SettingsPanel page) {
        if (!typePage.validateInput()) {
            return;
        }

        if (!page.validatePage()) {
            return;
        }

        if (pages != null) {
            for (SettingsPanel other : pages) {
                if (!other.validateInput()) {
                    return;
                }
            }
        }

        triggerType.showHeaderPage();
    }

    public void apply() {
        if (trigger != null) {
            // The listener is removed before initialize, so any property change that initialize
            // fires no longer marks the wizard modified.
            trigger.removePropertyChangeListener(this);
            trigger.initialize();
        }
    }

    protected void initLayout() {
        super.initLayout();
        setMinimumSize(new Dimension(600, 400));
    }

    protected void definePhases() {
        // Rest mode follows whether pages are installed. The type phase always comes first, then
        // each page in array order as a phase or a sub-phase, registered under its own name.
        setRestMode(pages == null);
        addPhase(PLATFORM, "Trigger type");
        if (!isRest()) {
            setWizardTitle("Trigger Wizard - " + triggerType.getKind().toString());
            for (SettingsPanel page : pages) {
                if (page.isSubPhase()) {
                    addSubPhase(null, page.getName(), page.getPageTitle());
                } else {
                    addPhase(page.getName(), page.getPageTitle());
                }
                registerPage(page, page.getName());
            }
        }

        // Before construction has finished, createModels lays out the pages itself.
        if (initialized) {
            layoutPages();
        }
    }

    protected void onShow() {
        super.onShow();
        WizardDialog dialog = getDialog();
        dialog.setDialogSettings(dialogSettings);
        // The bounds are restored from the saved settings of the dialog settings set through
        // setDialogSettings.
        dialog.setBounds(dialog.getSavedBounds());
        FrontendUtil.enableHelpKey(getRootPane(), HELP_TOPIC);
    }

    protected void onHidden() {
        super.onHidden();
        WizardDialog dialog = getDialog();
        Window prev = dialog.getPreviousWindow();
        // Clearing the settings on hide detaches them from the dialog. The window that was in
        // front before the wizard opened is brought back to the front.
        dialog.setDialogSettings(null);
        if (prev != null) {
            prev.toFront();
        }
    }

    protected void createModels() {
        typePage = new TypePage(this);
        layoutPages();
    }

    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    protected boolean isTreeEnabled() {
        return true;
    }

    private void layoutPages() {
        // The type page is always added first, followed by the installed pages in order.
        addPanel(typePage);
        if (!isRest()) {
            for (SettingsPanel page : pages) {
                addPanel(page);
            }
        }
    }

    /**
     * Returns null for a null array and otherwise keeps the order. For example, [A, null, B]
     * becomes [A, B].
     */
    private SettingsPanel[] withoutNulls(SettingsPanel[] panels) {
        if (panels == null) {
            return null;
        }

        ArrayList<SettingsPanel> l = new ArrayList<SettingsPanel>(panels.length);
        for (SettingsPanel panel : panels) {
            if (panel != null) {
                l.add(panel);
            }
        }

        return (SettingsPanel[])l.toArray(new SettingsPanel[l.size()]);
    }
}
