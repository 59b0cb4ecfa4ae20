/*
 * Start-center page where a radio group picks an attach mode and a CardLayout shows that mode's
 * AttachModePanel. Each AttachType builds its panel once, in the constructor, and the panel is
 * stored in an EnumMap under its constant. Queries for session, action type, readiness, agent
 * settings, recording and filter go to the panel of the selected type. The page is also the
 * AttachHost that hands those panels its ConfigSource. Changing the radio selection reruns
 * updateCards, which swaps the card and moves activation to the new panel.
 */
package com.zendeno.frontend.attach.containers;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.TagTokenizer;
import com.zendeno.attach.AgentSettings;
import com.zendeno.attach.jfr.JfrRecording;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.startcenter.AbstractStartPanel;
import com.zendeno.frontend.startcenter.ActionType;
import com.zendeno.settings.ConfigSource;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings2.SessionType;

import java.awt.CardLayout;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AttachTabs extends AbstractStartPanel implements TagTokenizer, AttachHost {

    public static final String title = toHtml(FrontendMessages.getMessage("quick.attach.toolbar"));

    private ConfigSource conf;

    private EnumRadioButtonGroup<AttachType> typeSelector;

    private JPanel cards;
    private CardLayout layout;
    /**
     * One panel per AttachType, filled in initModel. EnumMap iterates in declaration order, so
     * cards and button-panel extras follow LOCAL, REMOTE, KUBERNETES.
     */
    private EnumMap<AttachType, AttachModePanel> panels;

    public AttachTabs(ActiveViewHolder context, ActionListener listener, ConfigSource conf) {
        super(context, listener);
        this.conf = conf;
        // Order matters: initCards needs the panels from initModel, and its closing updateCards
        // call reads the radio selection and the current panel.
        initModel();
        initCards();
        initListeners();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public ConfigSource getConfigSource() {
        return conf;
    }

    @Override
    public void invalidData(String message, JComponent controlToFocus) {
        DialogUtil.showMessage(this, message, null, JOptionPane.WARNING_MESSAGE);
        controlToFocus.requestFocus();
    }

    private void initModel() {
        typeSelector = new EnumRadioButtonGroup<>(AttachType.values());
        panels = new EnumMap<>(AttachType.class);
        for (AttachType attachType : AttachType.values()) {
            // Each constant's createPanel receives this page as host; LOCAL builds a
            // DockerAttachPanel.
            AttachModePanel panel = attachType.createPanel(this);
            panels.put(attachType, panel);
        }
    }

    private void initCards() {
        layout = new CardLayout();
        cards = new JPanel(layout);
        for (Map.Entry<AttachType, AttachModePanel> entry : panels.entrySet()) {
            // Cards are keyed by enum name, so updateCards can show one with selected.name().
            cards.add(entry.getValue(), entry.getKey().name());
        }

        // One growing column. The first row uses nogrid for the radio buttons, and the second row
        // grows to hold the cards.
        setLayout(new MigLayout("", "[grow]", "[nogrid][grow]"));

        typeSelector.addTo(this);
        add(cards, "newline para, grow");
        updateCards();
    }

    private void updateCards() {
        AttachType selected = typeSelector.getSelected();
        layout.show(cards, selected.name());
        for (Map.Entry<AttachType, AttachModePanel> entry : panels.entrySet()) {
            // Only the selected panel is activated, and only while this page is showing. Example:
            // picking REMOTE while visible gives REMOTE true and LOCAL and KUBERNETES false, while
            // any change made when hidden deactivates all three.
            entry.getValue().setActive(isShowing() && entry.getKey() == selected);
        }
        if (isShowing()) {
            onVisibilityChanged(true);
        }
        // Goes through the override, so the current panel's onActivate runs once more before the
        // superclass sees the flag.
        setActive(false);
    }

    @Override
    public void onPanelAdded(JPanel buttonPanel) {
        super.onPanelAdded(buttonPanel);
        for (AttachModePanel attachModePanel : panels.values()) {
            // Every mode's panel, not just the selected one, gets the shared button panel.
            attachModePanel.buildPanel(buttonPanel);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        for (Map.Entry<AttachType, AttachModePanel> entry : panels.entrySet()) {
            // A panel counts as selected only when this page is visible and its type is chosen, so
            // hiding the page deselects all of them.
            boolean selected = visible && typeSelector.isSelected(entry.getKey());
            entry.getValue().setSelected(selected);
        }
    }

    @Override
    public SessionConfig2 getSelectedSession() {
        return currentPanel().getSessionConf3();
    }

    @Override
    public void onShow() {
        super.onShow();
        // Only the current mode's panel is activated on show, and only it is deactivated on hide.
        currentPanel().setActive(true);
    }

    @Override
    public void onHide() {
        super.onHide();
        currentPanel().setActive(false);
    }

    private void initListeners() {
        typeSelector.addActionListener(e -> updateCards());
    }

    @Override
    public ActionType getActionType() {
        return currentPanel().getStatus();
    }

    public JfrRecording getAttachProfile() {
        return currentPanel().getAttachProfile();
    }

    @Override
    public void setActive(boolean active) {
        currentPanel().onActivate();
        super.setActive(active);
    }

    @Override
    protected boolean isOpenable() {
        return currentPanel().isReady();
    }

    @Override
    public boolean isSelectable() {
        return currentPanel().isSelectable();
    }

    public AgentSettings getAttachInfo() {
        return currentPanel().getAttachInfo();
    }

    public SessionType getFilter() {
        return currentPanel().getFilter();
    }

    private AttachModePanel currentPanel() {
        // Not null while the selector returns an AttachType, since initModel stored a panel for
        // every constant.
        return panels.get(typeSelector.getSelected());
    }

    public enum AttachType {
        LOCAL(FrontendMessages.getMessage("attach.type.local")) {
            @Override
            public AttachModePanel createPanel(AttachTabs tabs) {
                return new DockerAttachPanel(tabs);
            }
        },
        REMOTE(FrontendMessages.getMessage("attach.type.remote")) {
            @Override
            public AttachModePanel createPanel(AttachTabs tabs) {
                return new RemoteAttachPanel(tabs);
            }
        },
        KUBERNETES(FrontendMessages.getMessage("attach.type.kubernetes")) {
            @Override
            public AttachModePanel createPanel(AttachTabs tabs) {
                return new KubernetesAttachPanel(tabs);
            }
        };

        private final String label;

        AttachType(String label) {
            this.label = label;
        }

        public abstract AttachModePanel createPanel(AttachTabs tabs);

        @Override
        public String toString() {
            return label;
        }

    }

}
