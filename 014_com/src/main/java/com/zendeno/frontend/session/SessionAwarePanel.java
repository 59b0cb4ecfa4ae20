/*
 * Base for configuration panels that edit a session and need data from the surrounding session
 * settings dialog. When the page's dialog parent is a SessionSettingsDialog, filter lists, JDK
 * providers and the session type come from that dialog; otherwise they fall back to the page's
 * SessionConfig or to a SessionProvider wrapping the page. canApply calls applyChanges normally,
 * but flushes a CellFocusHandler instead while a ready session frame is showing this same
 * configuration.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.CellFocusHandler;
import com.welneria.framework.gui.ConfigPage;
import com.welneria.framework.gui.ConfigPanelBase;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.javaeditor.model.providers.EnvironmentProvider;
import com.welneria.javaeditor.model.providers.Provider;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.export.JdkInstallation;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.settings.SessionProvider;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

public abstract class SessionAwarePanel extends ConfigPanelBase implements ClassPathProvider {

    /**
     * Measured once at class load by creating throwaway components, so loading this class creates
     * Swing components.
     */
    protected static final int RADIO_WIDTH = new JRadioButton("").getPreferredSize().width;
    protected static final int CHECKBOX_WIDTH = new JCheckBox().getPreferredSize().width;

    private AbstractConfigDialog page;
    private EnvironmentProvider<JdkInstallation> filterSource;
    private Provider<JdkOverrideMode> probeSource;
    /**
     * Activated in onShow and flushed by applyDeferred, both only while the session is active.
     */
    private CellFocusHandler updater;


    public SessionAwarePanel(AbstractConfigDialog page) {
        super(page);
        updater = new CellFocusHandler(this);
        this.page = page;
    }

    /**
     * This constructor leaves page unset, and every method here that reads page relies on the
     * AbstractConfigDialog constructor.
     */
    public SessionAwarePanel(ConfigPage page) {
        super(page);
        updater = new CellFocusHandler(this);
    }

    public AbstractConfigDialog getPage() {
        return page;
    }

    public EnvironmentProvider<JdkInstallation> getFilterSource() {
        // Resolved once and cached, so a later change of dialog parent does not replace the stored
        // provider.
        if (filterSource == null) {
            SessionSettingsDialog sessionDialog = findSessionDialog();
            if (sessionDialog != null) {
                filterSource = sessionDialog.getFilterModel();
            } else {
                filterSource = new SessionProvider(page);
            }
        }
        return filterSource;
    }

    public Provider<JdkOverrideMode> getProbeSource() {
        if (probeSource == null) {
            SessionSettingsDialog sessionDialog = findSessionDialog();
            if (sessionDialog != null) {
                probeSource = sessionDialog.getTriggerModel();
            } else {
                // SessionProvider serves as both the JDK environment provider and the JDK
                // override-mode provider.
                probeSource = new SessionProvider(page);
            }
        }
        return probeSource;
    }


    public MethodRecordingType getSessionType() {
        SessionSettingsDialog sessionDialog = findSessionDialog();
        if (sessionDialog != null) {
            return sessionDialog.getSessionType();
        }
        return page.getSessionConf().getInstrumentationType();
    }

    private SessionSettingsDialog findSessionDialog() {
        StackedDialog parent = page.getDialogParent();
        if (parent instanceof SessionSettingsDialog) {
            return (SessionSettingsDialog) parent;
        }
        return null;
    }



    @Override
    public List<String> getClassPathEntries() {
        StackedDialog parent = page.getDialogParent();
        if (parent instanceof SessionSettingsDialog) {
            return ((SessionSettingsDialog) parent).getFilterList();
        }
        return page.getSessionConf().getClassPathEntries();
    }


    /**
     * Has no effect unless the dialog parent is a SessionSettingsDialog.
     */
    public void setFilterList(List<String> filterList) {
        StackedDialog parent = page.getDialogParent();
        if (parent instanceof SessionSettingsDialog) {
            ((SessionSettingsDialog) parent).setFilterList(filterList);
        }
    }

    public StackedDialog getParentTab() {
        return getPage().getDialogParent();
    }


    @Override
    public void onShow() {
        super.onShow();
        if (isSessionActive()) {
            updater.activate();
        }
    }

    // uses the deferred path while a running session for this configuration is shown
    @Override
    public final boolean canApply() {
        if (isSessionActive()) {
            return applyDeferred();
        } else {
            return applyChanges();
        }
    }

    protected boolean applyDeferred() {
        updater.flush();
        return true;
    }

    protected abstract boolean applyChanges();


    public boolean isSessionActive() {
        ProfilerWindow contentModel = page.getContentModel();
        // The frame must hold the very same SessionConfig instance and have a ready controller; an
        // equal but separate config object does not count.
        return contentModel instanceof SessionFrame &&
                ((SessionFrame)contentModel).getController().isReady() &&
                ((SessionFrame)contentModel).getSessionConf() == page.getSessionConf();
    }

}
