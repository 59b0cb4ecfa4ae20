/*
 * Lists JVMs on the local machine for attaching. It gathers the JVMs reported by the attach
 * provider, then adds profiled JVMs whose ids were not already seen. On Windows, when the services
 * toggle is on, it also gathers service JVMs through a helper connection. Toggling the button
 * calls refreshList. If the helper step fails, the toggle is unticked on the event thread and an
 * error dialog may be shown.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ProgressDialog2;
import com.welneria.framework.gui.StyledLabelUtil;
import com.install4j.api.Util;
import com.zendeno.attach.AttachCommands;
import com.zendeno.attach.Attachable;
import com.zendeno.attach.AttachableInfo;
import com.zendeno.attach.ProfiledJvm;
import com.zendeno.attach.ProfiledJvmLister;
import com.zendeno.attach.proxy.attach.VmDescriptor;
import com.zendeno.attach.proxy.attach.provider.AttachProvider;
import com.zendeno.cli.PerfData;
import com.zendeno.frontend.elevation.AccessDeniedException;
import com.zendeno.elevation.HelperConnection;
import com.zendeno.frontend.elevation.NoElevationException;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.DialogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class LocalAttachPanel extends JvmListPanel {
    public static final String SHOW_SERVICES_BUTTON = "showServicesButton";

    private static final Icon SHIELD_ICON = FrontendUtil.loadImage("shield_16.png");

    private JToggleButton servicesButton;
    
    /**
     * Lets only one collection at a time run the services block, which checks elevationPending and
     * may start the helper.
     */
    private final Object lock = new Object();
    
    /**
     * Set while the helper is being started under a progress dialog. After a failure it stays set
     * until the event-thread task in showServiceError clears it, so no collection starts the
     * services step meanwhile.
     */
    private boolean elevationPending = false;

    public LocalAttachPanel(AttachPanelHost host) {
        super(host);
        init();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        servicesButton = new JToggleButton(FrontendMessages.getMessage("show.services.action"), SHIELD_ICON, false);
        servicesButton.setName(SHOW_SERVICES_BUTTON);
        // The toggle is visible only where services are supported, which is Windows.
        servicesButton.setVisible(isServicesSupported());
    }
    
    private boolean isServicesSupported() {
        return Util.isWindows();
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        servicesButton.addActionListener((e) -> {
            refreshList();
        });
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        add(servicesButton, "gapleft push");
    }

    @Override
    protected List<AttachableInfo> collectJvms(SwingWorker sw) {
        List<VmDescriptor> list = AttachProvider.getStatic().list();
        List<AttachableInfo> infoList = new ArrayList<>();
        Set<Object> ids = new HashSet<>();

        // Each descriptor's id is recorded before opening, even if opening fails, so a profiled
        // JVM with that id is still not added a second time.
        for (VmDescriptor attachType : list) {
            try {
                ids.add(attachType.id());
                infoList.add(Attachable.open(attachType));
            } catch (IOException e) {
                // JVMs that cannot be opened are skipped
            }
        }

        // Profiled JVMs add those the attach provider missed; Set.add returns false for an id
        // already seen, so a JVM with id 1234 listed by both sources appears once.
        for (ProfiledJvm jvm : ProfiledJvmLister.listJvms(null)) {
            if (ids.add(jvm.getId())) {
                infoList.add(jvm);
            }
        }

        synchronized (lock) {
            // Skipped when the toggle is off or when an earlier helper start failed and its flag
            // has not been cleared yet.
            if (servicesButton.isSelected() && !elevationPending) {
                Callable callable = () -> {
                    AttachCommands.collectVms(infoList);
                    return null;
                };

                try {
                    // Without a helper connection the collection runs through ProgressDialog2 with
                    // a wait message, parented to this panel's window; with a connection it runs
                    // directly on the current thread.
                    if (!HelperConnection.isConnected()) {
                        elevationPending = true;
                        ProgressDialog2.runWithProgress(callable, FrontendMessages.getMessage("please.wait.label"),
                                SwingUtilities.getWindowAncestor(this));
                    } else {
                        callable.call();
                    }
                    elevationPending = false;
                } catch (NoElevationException | ProgressDialog2.CanceledException ucee) {
                    showServiceError(null);
                } catch (AccessDeniedException ade) {
                    showServiceError(FrontendMessages.getMessage("service.helper.start.error.message"));
                } catch (Exception ee) {
                    // Any other failure prints its stack trace and is reported as a helper
                    // connection error.
                    ee.printStackTrace();
                    showServiceError(FrontendMessages.getMessage("service.helper.connect.error.message"));
                }
            }
        }

        // The list is returned even after a service failure, so local JVMs are still shown.
        return infoList;
    }

    /**
     * Runs later on the event thread because it changes Swing state; a null message means the
     * toggle is unticked silently.
     */
    private void showServiceError(String errorMessage) {
        SwingUtils.runLater(() -> {
            servicesButton.setSelected(false);
            elevationPending = false;
            if (errorMessage != null) {
                DialogUtil.showMessage(this, FrontendMessages.getMessage("services.cannot.be.shown.alert"),
                        errorMessage, JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    @Override
    protected String getWarningText() {
        return StyledLabelUtil.boldMarkup(FrontendMessages.getMessage("warning.label")) + " "
                + FrontendMessages.getMessage("attach.broken.label");
    }

    @Override
    protected String getNoJvmsText() {
        // The localized hint is formatted with the hsperf data path as its bold {0} argument.
        return FrontendMessages
                .getBoldArgumentsHtml(
                        "no.jvms.local.description",
                        "No running JVMs have been detected that have been started by the current user. If you think that this is incorrect, please perform the following trouble-shooting steps:<ol><li>Close ZendeNo</li><li>Open the folder <b>{0}</b></li><li>Check if the folder is empty. If yes, its file rights may be incorrect. In that case delete the folder and restart the JVM that you would like to profile, then restart ZendeNo and try again.</li></ol>")
                .format(PerfData.getHsperfDataPath());
    }

    @Override
    protected boolean isNoJvmsHintShown() {
        return !isServicesSupported();
    }
}
