/*
 * Edits one list item of type C, built on either a local SettingsView or a remote FrontendContext.
 * Each constructor sets exactly one of the two, and most methods branch on which one is present.
 * initSources takes the JdkInfo holder and the JdkMode selector from the view's owner, or else
 * from a new SessionSettings built on this dialog. AbstractListEditor calls showDialog and then
 * reads two flags: a false dirty flag (set through setDirty) means the item is accepted, and the
 * modified flag (set by any property change or by setModified) means the list should be marked
 * changed.
 */
package com.zendeno.frontend.editor.list;

import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.wizard.DialogWindow;
import com.welneria.framework.wizard.PhaseListener;
import com.welneria.framework.wizard.PhasedDialog;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.frontend.panels.editor.methodselect.MethodSelectHost;
import com.zendeno.settings.AbstractPathSettings;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.ConfigSource;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings.SessionSettings;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings2.JdkMode;

import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Base editor dialog for a single item of a list-based setting.
 */
public abstract class AbstractEditorDialog<C extends AbstractPathSettings> extends PhasedDialog implements PhaseListener, ClassPathSource, ConfigSource, MethodSelectHost, PropertyChangeListener {
    private static final int EDITOR_WIDTH = 700;

    /**
     * The base size is 700 by 500; layoutPanels sets the minimum to 600 by 400.
     */
    private static final int EDITOR_HEIGHT = 500;

    private SettingsView profile;

    private FrontendContext remoteProfile;

    private BaseFrame owner;

    /**
     * AbstractListEditor takes the edited item only while this is false.
     */
    private boolean dirty = false;

    private boolean modified = false;

    private SettingsHolder<JdkInfo> sessionStore;

    private EnumSelector<JdkMode> eventStore;

    /**
     * Creates a new editor dialog that belongs to a settings view.
     *
     * @param profile owning settings view.
     */
    protected AbstractEditorDialog(SettingsView profile) {
        // The window starts with no parent; registerHelp sets the parent from owner.
        super(null, "");
        this.profile = profile;
        initSources();
    }

    /**
     * Creates a new editor dialog for a frontend context.
     *
     * @param profile frontend context.
     */
    protected AbstractEditorDialog(FrontendContext profile) {
        super(null, "");
        this.remoteProfile = profile;
        initSources();
    }

    /**
     * Sets the item to edit.
     *
     * @param item item to edit, or {@code null} for a new item.
     */
    public abstract void setItem(C item);

    /**
     * Provides the value being edited.
     *
     * @return current item, or {@code null}.
     */
    public abstract C getItem();

    @Override
    protected boolean usesAutoBuild() {
        return false;
    }

    private void initSources() {
        // profile is null only when the FrontendContext constructor was used; in that case one
        // SessionSettings fills both roles.
        if (profile != null) {
            sessionStore = profile.getOwner().getRecordSource();
            eventStore = profile.getOwner().getRecorder();
        } else {
            SessionSettings sessionSettings = new SessionSettings(this);
            sessionStore = sessionSettings;
            eventStore = sessionSettings;
        }
    }

    public SettingsHolder<JdkInfo> createSidebar() {
        return sessionStore;
    }

    public EnumSelector<JdkMode> showOverlay() {
        return eventStore;
    }

    public SettingsView findLayeredPane() {
        return profile;
    }

    @Override
    public List<String> getClassPathEntries() {
        // In remote mode the entries come from the context's session config; otherwise from the
        // settings view.
        if (remoteProfile != null)
            return remoteProfile.getSessionConf().getClassPath();
        return profile.getClassPathEntries();
    }

    @Override
    public void setClassPathEntries(List<String> entries) {
        // In remote mode hideOverlay is true, so the entries are dropped; locally they go to the
        // settings view.
        if (!hideOverlay())
            findLayeredPane().setClassPathEntries(entries);
    }

    @Override
    public FrontendContext getFrontendContext() {
        if (remoteProfile == null) {
            // In local mode the owner's frontend is returned only if it is a FrontendContext;
            // otherwise the result is null.
            ActiveViewHolder fe = profile.getOwner().getFrontend();
            return fe instanceof FrontendContext ? (FrontendContext)fe : null;
        } else
            return remoteProfile;
    }

    @Override
    public String getDuplicateMessage() {
        return "The selected method is already intercepted by this trigger";
    }

    @Override
    public SessionConfig getSessionConf() {
        if (remoteProfile != null)
            return remoteProfile.getSessionConf();
        else
            return profile.getOwner().getSessionConf();
    }

    /**
     * Sets the window that owns the dialog.
     */
    public void setOwner(BaseFrame owner) {
        this.owner = owner;
    }

    @Override
    protected void registerHelp() {
        super.registerHelp();

        DialogWindow dlg = getWindow();
        // The cast throws ClassCastException if owner's runtime class is not a Window; the bounds
        // are then reset to the window's initial bounds.
        dlg.setParentWindow((Window) owner);
        dlg.setBounds(dlg.getInitialBounds());
    }

    @Override
    protected void onHidden() {
        super.onHidden();

        DialogWindow dlg = getWindow();
        Window src = dlg.getParentWindow();
        // Clears the parent set in registerHelp, then brings the former parent, if any, to the
        // front.
        dlg.setParentWindow((Window) null);
        if (src != null)
            src.toFront();
    }

    public boolean hideOverlay() {
        // True exactly when the dialog was built on a FrontendContext.
        return remoteProfile != null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Every event sets the flag, whatever the property or its old and new values.
        modified = true;
    }

    /**
     * Returns the dirty flag of the editor state.
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Sets the dirty flag for the active editor state.
     */
    protected void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    protected int getBaseWidth() {
        return EDITOR_WIDTH;
    }

    @Override
    protected int getBaseHeight() {
        return EDITOR_HEIGHT;
    }

    @Override
    protected void layoutPanels() {
        super.layoutPanels();

        // Applied after the base layout, so this minimum of 600 by 400 is the one that stays.
        setMinimumSize(new Dimension(600, 400));
    }
}
