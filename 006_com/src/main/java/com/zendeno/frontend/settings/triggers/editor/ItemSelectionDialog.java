/*
 * Abstract wizard that edits one item of a trigger editor, hosted either by an option panel or
 * directly by a frontend frame. The constructor used decides where probes, the session and the
 * frame come from: the trigger frame when one is given, otherwise the owner panel and its settings
 * page. A completed flag is set by subclasses, and a changed flag is set by property events or
 * setDirty; SavedItemsPanel reads both after the wizard closes. On show the wizard attaches to the
 * window given to setParentWindow and recomputes its bounds. On hide it detaches and brings that
 * window to the front.
 */
package com.zendeno.frontend.settings.triggers.editor;

import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.util.ModelObject;
import com.welneria.framework.wizard.PhaseHandler;
import com.welneria.framework.wizard.WizardDialog;
import com.welneria.framework.wizard.WizardPanel2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.config.intercept.methods.MethodSelectionHost;
import com.zendeno.frontend.settings.AbstractOptionPanel;
import com.zendeno.frontend.settings.SessionSettingsPage;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.session.ProbeProvider;
import com.zendeno.session.Session;
import com.zendeno.session.SessionConfigBase;
import com.zendeno.session.SessionProvider;
import com.zendeno.session.SessionWrapper;

import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public abstract class ItemSelectionDialog extends WizardPanel2 implements PhaseHandler, ProbeProvider, SessionProvider, MethodSelectionHost, PropertyChangeListener {
    private static final int DEFAULT_WIDTH = 700;
    private static final int DEFAULT_HEIGHT = 500;
    /**
     * Only one of owner and trigger is assigned, depending on the constructor; the other stays
     * null, and hasTrigger tells the two cases apart.
     */
    private AbstractOptionPanel owner;
    private FrontendFrame trigger;
    private AppFrame parentWindow;
    private boolean completed = false;
    private boolean changed = false;
    /**
     * model and helper come either from the settings page's selected editor or, otherwise, from a
     * single SessionWrapper that fills both roles.
     */
    private SettingsHolder model;
    private EnumSetting helper;

    protected ItemSelectionDialog(AbstractOptionPanel abstractoptionpanel) {
        // No title is given to the wizard here; getDialogTitle supplies it from createSidebar.
        super(null, "");
        owner = abstractoptionpanel;
        AppDialog appdialog = abstractoptionpanel.getSettingsPage().getOwnerWindow();
        if (appdialog instanceof SessionSettingsPage) {
            model = ((SessionSettingsPage) appdialog).getSelectedEditor();
            helper = ((SessionSettingsPage) appdialog).getSelectedEnumSetting();
        } else {
            initModel();
        }
    }

    protected ItemSelectionDialog(FrontendFrame frontendframe) {
        super(null, "");
        trigger = frontendframe;
        initModel();
    }

    protected abstract String createSidebar();

    protected abstract void applySelection(ModelObject sessionconfigbase);

    protected abstract ModelObject showBusyOverlay();

    @Override
    protected boolean autoStart() {
        return false;
    }

    private void initModel() {
        SessionWrapper sessionwrapper = new SessionWrapper(this);
        model = sessionwrapper;
        helper = sessionwrapper;
    }

    public SettingsHolder getSettingsHolder() {
        return model;
    }

    public EnumSetting getEnumSetting() {
        return helper;
    }

    public AbstractOptionPanel getOwner() {
        return owner;
    }

    @Override
    public List getProbes() {
        // With a trigger frame, the probes are its session's class path; otherwise the owner panel
        // answers.
        if (trigger != null)
            return trigger.getSession2().getClassPath();
        else
            return owner.getProbes();
    }

    @Override
    public void setClassPath(List list) {
        // When a trigger frame hosts the dialog the new class path is ignored; only an owner panel
        // receives it.
        if (!hasTrigger())
            getOwner().setClassPath(list);
    }

    @Override
    public FrontendFrame getSession() {
        // Without a trigger, the settings page's frame is returned only if it is a FrontendFrame,
        // so callers must handle null.
        if (trigger == null) {
            BaseFrame baseframe = owner.getSettingsPage().getSettings();
            if (baseframe instanceof FrontendFrame)
                return (FrontendFrame) baseframe;
            return null;
        }
        return trigger;
    }

    @Override
    public AppDialog getParentWindow() {
        return (AppDialog) getWindow();
    }

    @Override
    public String getDuplicateMessage() {
        return "The selected method is already intercepted by this trigger";
    }

    @Override
    public String getDialogTitle() {
        // The same createSidebar value serves as the title here and as the help id in onShow.
        return createSidebar();
    }

    @Override
    public Session getSession2() {
        if (trigger != null)
            return trigger.getSession2();
        else
            return owner.getSettingsPage().getSession2();
    }

    public void setParentWindow(AppFrame appframe) {
        parentWindow = appframe;
    }

    @Override
    protected void onShow() {
        super.onShow();
        WizardDialog wizarddialog = getDialog();
        // parentWindow is read at show time, so setParentWindow has to be called before showing
        // for the wizard to attach to that window.
        wizarddialog.setOwnerWindow((Window) parentWindow);
        wizarddialog.setBounds(wizarddialog.computeBounds());
        FrontendUtil.enableHelp(getRootPane(), createSidebar());
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        WizardDialog wizarddialog = getDialog();
        // The current owner is read before it is cleared so that it can still be brought to the
        // front once the wizard is detached.
        Window window = wizarddialog.getOwnerWindow();
        wizarddialog.setOwnerWindow((Window) null);
        if (window != null)
            window.toFront();
    }

    public boolean hasTrigger() {
        return trigger != null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent) {
        // Any property change marks the item as changed; the event's content is not examined.
        changed = true;
    }

    public boolean isCompleted() {
        return completed;
    }

    protected void setCompleted(boolean flag) {
        completed = flag;
    }

    public boolean isChanged() {
        return changed;
    }

    @Override
    public void setDirty(boolean flag) {
        // setDirty writes the same flag as propertyChange, so it can also clear the flag.
        changed = flag;
    }

    @Override
    protected int getWizardWidth() {
        return 700;
    }

    @Override
    protected int getWizardHeight() {
        return 500;
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // The 600 by 400 minimum sits below the default 700 by 500 size, so the user can shrink
        // the wizard only that far.
        setMinimumSize(new Dimension(600, 400));
    }

}
