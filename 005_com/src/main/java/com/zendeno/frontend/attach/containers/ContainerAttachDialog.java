/*
 * Shows a dialog for choosing a JVM inside a container and returns the choice as an AttachResult.
 * The static open method first detects JVMs behind a cancellable wait dialog when the session's
 * environment reports support. It then builds the dialog around a RemoteAttachPanel2, shows it,
 * disposes it, and reads back the selected process, connection, container and action type.
 * containerPanel is assigned only in createButtons, and the other overrides dereference it, so
 * they depend on that hook having run first. The panel's openEnabled property changes drive the OK
 * button, and its action events are routed through applySize.
 */
package com.zendeno.frontend.attach.containers;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.WaitDialogs;
import com.zendeno.attach.AgentSettings;
import com.zendeno.attach.jfr.JfrRecording;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.startcenter.ActionType;
import com.zendeno.frontend.docker.ContainerEntry;
import com.zendeno.frontend.docker.ContainerSession;
import com.zendeno.settings.ConfigSource;
import com.zendeno.settings.SessionConfig2;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ContainerAttachDialog extends AttachPageBase implements RefreshableAttachHost, ActionListener {
    private RemoteAttachPanel2 containerPanel;
    private ContainerSession provider;
    private List<AgentSettings> jvms;
    private boolean preselected;

    /**
     * With an unsupported environment the JVM list starts empty and the panel is reset. If no
     * container is selected, the method returns a result holding only TYPE_NONE without ever
     * showing the dialog. Otherwise detection still runs, and its list goes to filterJvms. The
     * selection getters are read after dispose, from the same dialog instance.
     */
    public static AttachResult open(FrontendContext context, ContainerSession provider, boolean preselected) throws Exception {
        BaseFrame frame = context.getFrame();
        List<AgentSettings> jvms;
        boolean supported = provider.getEnvironment().isSupported();
        if (supported) {
            jvms = detectJvms(provider, frame);
        } else {
            jvms = Collections.emptyList();
        }
        ContainerAttachDialog dialog = new ContainerAttachDialog(context, provider, jvms, preselected);
        if (!supported) {
            dialog.containerPanel.reset();
            if (provider.getSelectedContainer() == null)
                return new AttachResult(null, null, null, ActionType.TYPE_NONE);
            else dialog.containerPanel.filterJvms(detectJvms(provider, frame));
        }
        dialog.setVisible(true);
        dialog.dispose();
        return new AttachResult(dialog.getSelectedProcess(), dialog.getSelectedConnection(), provider.getSelectedContainer(), dialog.getSelectedType());
    }

    private static List<AgentSettings> detectJvms(ContainerSession provider, BaseFrame frame) throws Exception {
        // prepare runs before queryJvms inside the same cancellable task. The supplier given to
        // queryJvms reads the wait dialog's result while the query runs. Exceptions from either
        // step propagate to open.
        return WaitDialogs.runCancellable(() -> {
            provider.prepare(frame);
            return provider.queryJvms(true, () -> WaitDialogs.getDialog(frame).getResult());
        }, FrontendMessages.getMessage("detecting.jvms.in.container.label"), frame);
    }

    /**
     * The fields are set before initialize2 runs, because createButtons reads provider, jvms and
     * preselected when it builds the panel.
     */
    private ContainerAttachDialog(FrontendContext context, ContainerSession provider, List<AgentSettings> jvms, boolean preselected) {
        super(context);
        this.provider = provider;
        this.jvms = jvms;
        this.preselected = preselected;
        initialize2();
    }

    public ActionType getSelectedType() {
        return containerPanel.getType();
    }

    @Override
    public void refresh() {
        // A refresh request closes the dialog through cancel instead of reloading anything in
        // place.
        cancel();
    }

    @Override
    protected Component getInitialFocus() {
        return containerPanel.getInitialFocus();
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // The panel is built inside this hook, so containerPanel stays null until createButtons
        // has run.
        containerPanel = new RemoteAttachPanel2(this, provider, jvms, preselected);
        getOkButton().setText(FrontendMessages.getMessage("open.action"));
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // The dialog registers itself so that propertyChange can react to the panel's openEnabled
        // events.
        containerPanel.addPropertyChangeListener(this);
    }

    @Override
    protected void wrapWithToolBar(JPanel p) {
        // Instead of wrapping p, the panel adds its own components to it.
        containerPanel.addTo(p);
    }

    @Override
    protected JComponent getScaledSavedBounds() {
        return containerPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Events from the panel go through applySize, so the input is validated first; events from
        // any other source keep the base behaviour.
        if (e.getSource() == containerPanel) {
            applySize();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only openEnabled from the panel toggles OK. The new value is cast to boolean, so the
        // panel must fire it with a Boolean value.
        if (evt.getSource() == containerPanel && evt.getPropertyName().equals("openEnabled")) {
            getOkButton().setEnabled((boolean) evt.getNewValue());
        } else {
            super.propertyChange(evt);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // The panel is told whether it is active. setActive then refreshes the panel and syncs the
        // OK button before the window is shown or hidden; this class's setActive ignores its
        // argument.
        containerPanel.setActive(visible);
        setActive(false);
        super.setVisible(visible);
    }

    private AgentSettings getSelectedProcess() {
        // Returns null when isReady() is true, and otherwise the panel's attach info. open calls
        // this after the dialog has closed.
        return isReady() ? null : containerPanel.getAttachInfo();
    }

    private JfrRecording getSelectedConnection() {
        return isReady() ? null : containerPanel.getConnection();
    }

    @Override
    protected void applySize() {
        // When the panel's input is invalid, the panel shows its own validation error and the base
        // applySize is skipped.
        if (containerPanel.isInputValid()) {
            super.applySize();
        } else {
            containerPanel.showValidationError();
        }
    }

    @Override
    public ConfigSource getConfigSource() {
        return getCredentials();
    }

    @Override
    public void setActive(boolean active) {
        // Ignores active: it always refreshes the panel state and enables OK exactly when the
        // panel reports ready.
        containerPanel.refreshState();
        getOkButton().setEnabled(containerPanel.isReady());
    }

    @Override
    public void onActivate() {
        applySize();
    }

    public SessionConfig2 getSettings() {
        return containerPanel.getSessionConf3();
    }

    /**
     * Holds what open returns. container is not final but has no setter here. When open returns
     * early for a missing container, every field except type is null.
     */
    public static class AttachResult {
        private final AgentSettings process;
        private final JfrRecording connection;
        private ContainerEntry container;
        private final ActionType type;

        public AttachResult(AgentSettings process, JfrRecording connection, ContainerEntry container, ActionType type) {
            this.process = process;
            this.connection = connection;
            this.container = container;
            this.type = type;
        }

        public AgentSettings getProcess() {
            return process;
        }

        public ContainerEntry getContainer() {
            return container;
        }

        public ActionType getType() {
            return type;
        }

        public JfrRecording getConnection() {
            return connection;
        }
    }
}
