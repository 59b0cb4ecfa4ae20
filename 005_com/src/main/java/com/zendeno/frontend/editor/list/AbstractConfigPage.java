package com.zendeno.frontend.editor.list;

import com.welneria.framework.gui.PropagationHelper;
import com.welneria.framework.wizard.Phase;
import com.zendeno.frontend.panels.SettingsView;

/**
 * Base page of an {@link AbstractEditorDialog}.
 */
public abstract class AbstractConfigPage extends Phase {
    private PropagationHelper panelHelper;

    /**
     * Constructs a configuration page using the provided dialog host and name.
     *
     * @param dialog shared editor dialog host.
     * @param name page display name.
     */
    public AbstractConfigPage(AbstractEditorDialog dialog, String name) {
        // The page is initialised before the helper exists, so initPhase and anything it calls
        // must not touch panelHelper.
        super(dialog, name);
        initPhase();
        panelHelper = new PropagationHelper(this);
    }

    @Override
    public void enterPhase() {
        super.enterPhase();
        // When the settings view is not modifiable, the page's components are disabled on entry
        // and restored on leave, so the two checks must stay matched.
        if (!isProfileIdle())
            panelHelper.disableComponents();
    }

    @Override
    public boolean leavePhase() {
        // Values are saved only when the dialog holds an item; leaving a page with no item writes
        // nothing.
        if (getSession().getItem() != null)
            saveValues();
        if (!isProfileIdle())
            panelHelper.restoreComponents();
        return true;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        pageComponent.setEnabled(true);
    }

    /**
     * Checks whether the settings view of the dialog allows edits.
     *
     * @return {@code true} when there is no settings view or it is modifiable.
     */
    public boolean isProfileIdle() {
        final SettingsView p1 = getSession().findLayeredPane();
        // With no settings view, the page always counts as editable.
        return p1 == null || p1.isModifiable();
    }

    /**
     * Returns the name shown to end users.
     *
     * @return display name configured at construction time.
     */
    public String getDisplayName() {
        return getName();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void loadValues() {
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }

    @Override
    protected void commit() {
        // Saving before the superclass commit lets the commit see the page's latest values.
        if (getSession().getItem() != null)
            saveValues();
        super.commit();
    }

    private AbstractEditorDialog getSession() {
        return (AbstractEditorDialog) getDialog();
    }
}
