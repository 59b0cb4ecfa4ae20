/*
 * Lets the user pick an attach mode (local, remote or Kubernetes) with an EnumSelector and shows
 * the matching AttachModePanel as a CardLayout card. Construction creates one panel per
 * AttachType, adds them as cards keyed by enum name, then binds the selector so that each change
 * re-runs updateSelectedPanel. Almost every query is answered by the currently selected panel, so
 * results change with the selector: session config, filter, connection options, JVM and enabled
 * states. Activity and visibility flags are pushed down so that only the selected panel is active
 * while this page shows.
 */
package com.zendeno.frontend.startcenter.attach;

import com.welneria.framework.gui.EnumSelector;
import com.welneria.framework.gui.InvalidDataHandler;
import com.zendeno.attach.JvmInstance;
import com.zendeno.attach.connection.ConnectionOptions;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.frame.ProbeData;
import com.zendeno.frontend.startcenter.PageType;
import com.zendeno.frontend.startcenter.StartPage;
import com.zendeno.model.ProfileData;
import com.zendeno.model.SessionConfig;
import com.zendeno.profiling.options.SessionType;

import java.awt.CardLayout;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class QuickAttachPanel extends StartPage implements InvalidDataHandler, AttachHost {
    /**
     * Computed once and used both as this page's toolbar title and as the id StartCenter registers
     * the page under.
     */
    public static final String                       TOOLBAR_TITLE = toToolbarTitle(FrontendMessages.getMessage("quick.attach.toolbar"));

    private ProfileData                              sessionConf;
    private EnumSelector<AttachType>                typeSelector;
    private JPanel                                   cardPanel;
    private CardLayout                               cardLayout;

    /**
     * EnumMap iterates in declaration order, so cards and the panels added by addPanelsTo follow
     * LOCAL, REMOTE, KUBERNETES.
     */
    private EnumMap<AttachType, AttachModePanel> panels;

    public QuickAttachPanel(ProbeData frontend, ActionListener listener, ProfileData sessionConf) {
        super(frontend, listener);

        this.sessionConf = sessionConf;

        // layoutComponents reads the selector and the panels, so createPanels must run first.
        createPanels();
        layoutComponents();
        bindTypeSelector();
    }

    @Override
    public String getToolbarTitle() {
        return TOOLBAR_TITLE;
    }

    @Override
    public ProfileData getSessionProvider() {
        return sessionConf;
    }

    @Override
    public void invalidData(String msg, JComponent comp) {
        // Shows the message without a title, then moves focus to the component whose data failed.
        Resources.showMessage(this, msg, null, 2);
        comp.requestFocus();
    }

    private void createPanels() {
        typeSelector = new EnumSelector<AttachType>(AttachType.values());
        panels = new EnumMap<AttachType, AttachModePanel>(AttachType.class);
        for (AttachType type : AttachType.values()) {
            AttachModePanel q = type.createPanel(this);
            panels.put(type, q);
        }
    }

    private void layoutComponents() {
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        for (Map.Entry<AttachType, AttachModePanel> entry : panels.entrySet()) {
            // Card names are the enum names, which updateSelectedPanel passes to cardLayout.show.
            cardPanel.add(entry.getValue(), entry.getKey().name());
        }
        setLayout(new MigLayout("", "[grow]", "[nogrid][grow]"));
        typeSelector.addTo(this);
        add(cardPanel, "newline para, grow");
        updateSelectedPanel();
    }

    private void updateSelectedPanel() {
        final AttachType selectedType = typeSelector.getSelected();
        cardLayout.show(cardPanel, selectedType.name());
        for (Map.Entry<AttachType, AttachModePanel> entry : panels.entrySet()) {
            final AttachModePanel panel = entry.getValue();
            // A panel counts as visible only when this page is showing and its type is the
            // selected one. During construction isShowing is false, so every panel gets false.
            panel.onVisibilityChanged(isShowing() && entry.getKey() == selectedType);
        }

        if (isShowing()) {
            // Re-applies activity so the newly selected panel becomes active and the previous one
            // inactive.
            setActive(true);
        }
        onVisibilityChanged(false);
    }

    @Override
    public void addPanelsTo(JPanel panel) {
        super.addPanelsTo(panel);

        for (AttachModePanel p : panels.values()) {
            p.addTo(panel);
        }
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        for (Map.Entry<AttachType, AttachModePanel> entry : panels.entrySet()) {
            // Only the selected mode's panel is active, and none is active when this page is
            // inactive. For example, with REMOTE selected and active true, LOCAL and KUBERNETES
            // get false.
            boolean value = active && typeSelector.isSelected(entry.getKey());
            entry.getValue().setActive(value);
        }
    }

    @Override
    public SessionConfig getSessionConf() {
        return currentPanel().getSessionConf();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Only the current panel is told it is shown. The others are updated when the selector
        // changes.
        currentPanel().onVisibilityChanged(true);
    }

    @Override
    public void onHide() {
        super.onHide();
        currentPanel().onVisibilityChanged(false);
    }

    private void bindTypeSelector() {
        typeSelector.addActionListener((ActionListener) e -> {
            updateSelectedPanel();
        });
    }

    @Override
    public PageType getAttachFilter() {
        return currentPanel().getAttachFilter();
    }

    public ConnectionOptions getConnectionOptions() {
        return currentPanel().getConnectionOptions();
    }

    public SessionType getAttachSettings() {
        return currentPanel().getAttachSettings();
    }

    @Override
    public void onVisibilityChanged(boolean active) {
        // Called with false by updateSelectedPanel and by AttachChooser.setVisible, so every mode
        // switch and every dialog show or hide refreshes the current panel.
        currentPanel().refresh();
        super.onVisibilityChanged(active);
    }

    @Override
    protected boolean isOkEnabled() {
        return currentPanel().isOkEnabled();
    }

    @Override
    public boolean isAttachEnabled() {
        return currentPanel().isAttachEnabled();
    }

    public JvmInstance getAttachedJvm() {
        return currentPanel().getAttachedJvm();
    }

    private AttachModePanel currentPanel() {
        // Never null after construction, because createPanels put an entry for every AttachType.
        return panels.get(typeSelector.getSelected());
    }

    /**
     * Each constant carries its localized label and builds its own panel. A new constant gets a
     * card and a selector entry automatically, because both are built by looping over values().
     */
    public enum AttachType {

        LOCAL(FrontendMessages.getMessage("attach.type.local")) {
            @Override
            public AttachModePanel createPanel(QuickAttachPanel owner) {
                return new LocalAttachPanel(owner);
            }
        },

        REMOTE(FrontendMessages.getMessage("attach.type.remote")) {
            @Override
            public AttachModePanel createPanel(QuickAttachPanel owner) {
                return new RemoteAttachPanel(owner);
            }
        },

        KUBERNETES(FrontendMessages.getMessage("attach.type.kubernetes")) {
            @Override
            public AttachModePanel createPanel(QuickAttachPanel owner) {
                return new KubernetesAttachPanel(owner);
            }
        };

        private final String label;

        private AttachType(String s) {
            label = s;
        }

        public abstract AttachModePanel createPanel(QuickAttachPanel owner);

        @Override
        public String toString() {
            return label;
        }
    }

}
