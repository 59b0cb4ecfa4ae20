/*
 * Steps the user through creating or editing one trigger: the first step picks a kind, and later
 * steps are the sections that the kind's TriggerType supplies. setTrigger starts either create
 * mode with no sections or edit mode with the trigger's own kind and sections, and loadDefinition
 * later builds a fresh trigger of the chosen kind. TriggerType objects are cached per kind and
 * re-initialised against this wizard on each use. A loaded trigger is attached to the wizard and
 * detached on close or when the wizard is hidden.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.gui.DialogResult;
import com.zendeno.app.ApplicationUtil;
import com.zendeno.config.ProbeItem;
import com.zendeno.config.trigger.Trigger;
import com.zendeno.config.trigger.TriggerKind;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendWindow;
import com.zendeno.frontend.tags.Messages;
import com.zendeno.frontend.tags.probe.editor.ProbeEditorBase;
import com.zendeno.frontend.tags.triggers.sections.HandlerSection;
import com.zendeno.frontend.tags.triggers.sections.TriggerSection;
import com.zendeno.frontend.tags.triggers.sections.TypeSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TriggerWizard extends ProbeEditorBase {
    /**
     * Step key of the kind-selection step, which selectSection also checks for.
     */
    public static final String PLATFORM_KEY = "platform";

    protected TypeSection typePanel;
    private Trigger trigger;
    private TriggerType triggerType;
    private TriggerSection[] sections;
    /**
     * False until initialize finishes; buildWizard adds panels only after that, because typePanel
     * does not exist before createPanels.
     */
    private boolean initialized = false;
    /**
     * Name of the last section applied in selectSection, passed to the type's check as the section
     * being left.
     */
    protected String currentSection = "";
    private TriggerListEditor owner;
    private TriggerKind currentTriggerType;
    private Map<TriggerKind, TriggerType> typeCache;

    public TriggerWizard(TriggerListEditor triggerListEditor) {
        super(triggerListEditor.getContext());
        this.owner = triggerListEditor;
        initialize();
    }

    /**
     * With this constructor owner stays null, so getTriggers depends on an active session.
     */
    public TriggerWizard(FrontendWindow frontend) {
        super(frontend);
        initialize();
    }

    @Override
    protected void initialize() {
        super.initialize();

        typeCache = new HashMap<>();
        createPanels();
        initialized = true;
    }

    public List<Trigger> getTriggers() {
        // During an active session the list comes from the session config; otherwise it comes from
        // the owning list editor.
        if (isSessionActive()) {
            return getFrontend().getSessionConf().getTriggerConfig().getTriggers();
        } else {
            return owner.getTriggerList();
        }
    }

    public TriggerKind getCurrentType() {
        return currentTriggerType;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public HandlerSection getHandlerSection() {
        // Returns null in create mode, which has no sections, and also when no section is a
        // handler section.
        if (!isCreateMode()) {
            for (TriggerSection section : sections) {
                if (section instanceof HandlerSection) {
                    return (HandlerSection) section;
                }
            }
        }

        return null;
    }

    public void loadDefinition() {
        // Builds a new trigger of the kind chosen on the first step, re-initialises the cached
        // type for it and drops null sections, then lays out the steps before attaching the
        // trigger. refreshSections gets false, so the kind step is not refreshed.
        TriggerKind type = typePanel.getSelectedKind();
        triggerType = lookupType(type);

        trigger = type.createTrigger();
        triggerType.init(this);
        sections = withoutNulls(triggerType.getSections());

        refreshLayout();
        trigger.attach(this);
        refreshSections(false);
    }

    private TriggerType lookupType(TriggerKind type) {
        // Keeps one TriggerType per kind for this wizard's lifetime; an unsupported kind throws
        // from create and nothing is cached.
        return typeCache.computeIfAbsent(type, TriggerType::create);
    }

    /**
     * Resets the dialog and jumps to the kind step before loading. A null trigger clears the type,
     * kind and sections and turns on create mode, while a trigger loads its kind's type and
     * sections and is attached after they are ready.
     */
    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;

        setLocked(false);
        setCancelable(false);
        clearContent();
        showSection(PLATFORM_KEY);

        if (trigger == null) {
            sections = null;
            triggerType = null;
            currentTriggerType = null;
            setCreateMode(true);
            setWizardTitle(Messages.getMessage("create.trigger.title"));
        } else {
            currentTriggerType = TriggerKind.of(trigger);
            triggerType = lookupType(currentTriggerType);
            triggerType.init(this);
            sections = withoutNulls(triggerType.getSections());

            setWizardTitle(Messages.getMessage("modify.trigger.title"));

            trigger.attach(this);
        }

        refreshLayout();
        // Passing true also refreshes the kind step.
        refreshSections(true);
    }

    public void refreshSections(boolean update) {
        if (update) {
            typePanel.refresh();
        }

        if (!isCreateMode()) {
            for (TriggerSection section : sections) {
                section.refresh();
            }
        }
    }

    @Override
    protected String getDialogTitle() {
        // With a trigger loaded, the title is a section name: the second section during an active
        // session, otherwise the first. Example: with sections [a, b] and an active session, the
        // title is b's name, so a session needs at least two sections.
        return trigger != null ?
                sections[isSessionActive() ? 1 : 0].getName() : super.getDialogTitle();
    }

    @Override
    public void selectSection(String name) {
        if (name.equals(PLATFORM_KEY)) {
            typePanel.apply();
        } else if (name.equals("defineRest")) {
            loadDefinition();
            rebuild();
            return;
        } else if (sections != null) {
            if (!triggerType.isValidValue(name, currentSection)) return;

            for (TriggerSection section : sections) {
                if (section.getName().equals(name)) {
                    section.apply();
                }
            }
        }

        currentSection = name;
    }

    @Override
    public synchronized void close() {
        if (hasChanges() && DialogUtil.showConfirm(this,
                com.zendeno.frontend.Messages.getMessage("confirm.cancel.alert"),
                Messages.getMessage("discard.trigger.message"), DialogResult.YES, DialogResult.NO, 3) == DialogResult.NO) {
            return;
        }

        if (hasChanges() && ApplicationUtil.isDebugMode()) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        }

        if (trigger != null) {
            trigger.detach(this);
        }

        setLocked(true);
        super.close();
    }

    @Override
    public void setVisible(boolean value) {
        if (!value && trigger != null) {
            trigger.detach(this);
        }

        super.setVisible(value);
    }

    @Override
    protected void buildWizard() {
        setCreateMode(sections == null);

        addStep(PLATFORM_KEY, Messages.getMessage("trigger.type.index.label"));
        if (!isCreateMode()) {
            setWizardTitle(Messages.getMessage("trigger.wizard.0.title",
                    triggerType.getType().toString()));

            for (TriggerSection section : sections) {
                if (section.isSeparate()) {
                    addSeparatePanelStep(null, section.getName(), section.getPanel());
                } else {
                    addStep(section.getName(), section.getPanel());
                }

                bindSection(section, section.getName());
            }
        }

        if (initialized) {
            addPanels();
        }
    }

    /**
     * Creates the kind step panel; with no sections yet, create mode adds only this panel.
     */
    protected void createPanels() {
        typePanel = new TypeSection(this);
        addPanels();
    }

    @Override
    protected boolean isWizardStep() {
        return true;
    }

    private void addPanels() {
        addPanel(typePanel);
        if (!isCreateMode()) {
            for (TriggerSection section : sections) {
                addPanel(section);
            }
        }
    }

    /**
     * Keeps order and drops null entries, while null input stays null so that checks on sections
     * still see create mode. Example: [a, null, b] becomes [a, b].
     */
    private TriggerSection[] withoutNulls(TriggerSection[] sections) {
        if (sections == null) {
            return null;
        } else {
            ArrayList s = new ArrayList(sections.length);
            for (TriggerSection section : sections) {
                if (section != null) {
                    s.add(section);
                }
            }

            return (TriggerSection[]) s.toArray(new TriggerSection[0]);
        }
    }

    @Override
    public ProbeItem getTriggerAny() {
        return getTrigger();
    }

    @Override
    public void setTrigger(ProbeItem item) {
        setTrigger((Trigger) item);
    }
}
