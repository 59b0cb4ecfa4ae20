/*
 * A content panel that holds one sub-panel for each AttachType, local and remote, in a CardLayout,
 * with a choice selector above it that decides which card is shown. Queries for the attach model,
 * attach info, session config, input check and open-enabled state all go to the card of the
 * selected type. As host of the sub-panels, it supplies the session config provider it was given
 * and shows invalid-data warnings. A selection change runs updateVisibility, which switches the
 * card, activates only the selected sub-panel while the panel is showing, and refreshes the open
 * state.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.ChoiceSelector;
import com.welneria.framework.gui.InvalidDataListener;
import com.zendeno.attach.AttachableInfo;
import com.zendeno.backend.SessionConfig;
import com.zendeno.backend.SessionConfigProvider;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.start.AttachModel;
import com.zendeno.frontend.start.ContentPanel;
import com.zendeno.frontend.windows.FrameSession;

import java.awt.CardLayout;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class QuickAttachPanel extends ContentPanel implements InvalidDataListener, AttachPanelHost {
	public static final String toolbarTitle = formatTitle(FrontendMessages.getMessage("quick.attach.toolbar"));
    private SessionConfigProvider configProvider;
    /**
     * Chooses the layout insets: standalone keeps the default insets, otherwise the insets are
     * zero for embedding.
     */
    private boolean standalone;
    private ChoiceSelector<AttachType> typeSelector;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    /**
     * An EnumMap iterates in declaration order, so cards and button-panel controls are added LOCAL
     * first, then REMOTE.
     */
    private EnumMap<AttachType, AttachTypePanel> panelsByType;

    public QuickAttachPanel(FrameSession owner, ActionListener parent, SessionConfigProvider configProvider,
			boolean standalone) {
    	super(owner, parent);
        this.configProvider = configProvider;
        this.standalone = standalone;

        // The order matters: panels must exist before the layout adds them as cards, and the
        // listener comes last so no selection event reaches updateVisibility before the cards
        // exist.
        createPanels();
        layoutPanels();
        registerListener();
    }

    @Override
	public String getTabTitle() {
		return toolbarTitle;
	}

    @Override
	public SessionConfigProvider getSessionConfigProvider() {
        return configProvider;
    }

    @Override
    public void invalidData(String message, JComponent field) {
        FrontendUi.showMessage(this, message, null, JOptionPane.WARNING_MESSAGE);
        field.requestFocus();
    }

    private void createPanels() {
        typeSelector = new ChoiceSelector<>(AttachType.values());
        panelsByType = new EnumMap<>(AttachType.class);

        for (AttachType attachType : AttachType.values()) {
            // Each sub-panel gets this panel as its host, which is how it reaches the config
            // provider and reports changes.
            AttachTypePanel panel = attachType.createPanel(this);
            panelsByType.put(attachType, panel);
        }
    }

    private void layoutPanels() {
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);

        for (Map.Entry<AttachType, AttachTypePanel> entry : panelsByType.entrySet()) {
            // Each card is keyed by the constant's name, the same key updateVisibility passes to
            // show.
            cardPanel.add(entry.getValue(), entry.getKey().name());
        }

        // Standalone gives the layout constraint "" and otherwise ", insets 0"; one growing
        // column, with the selector on the first row and the cards on a second row that grows.
        setLayout(new MigLayout(standalone ? "" : ", insets 0", "[grow]", "[nogrid][grow]"));
        typeSelector.addTo(this);
        add(cardPanel, "newline, grow");

        // Runs once so the initial type's card is shown; isShowing is still false here, so no
        // sub-panel is activated yet.
        updateVisibility();
    }

    private void updateVisibility() {
        AttachType selected = typeSelector.getSelected();
        cardLayout.show(cardPanel, selected.name());
        for (Map.Entry<AttachType, AttachTypePanel> entry : panelsByType.entrySet()) {
            // Only the selected sub-panel is active, and only while this panel is on screen; every
            // other sub-panel is set inactive.
            entry.getValue().setActive(isShowing() && entry.getKey() == selected);
        }
        if (isShowing()) {
            setSelected(true);
        }
        updateOpenEnabled(false);
    }

    @Override
    public void setupButtonPanel(JPanel parent) {
        super.setupButtonPanel(parent);
        for (AttachTypePanel panel : panelsByType.values()) {
            panel.setupButtonPanel(parent);
        }
    }

    @Override
    public void setSelected(boolean b) {
        super.setSelected(b);
        
        for (Map.Entry<AttachType, AttachTypePanel> entry : panelsByType.entrySet()) {
            // A sub-panel gets true only when this panel is selected and its type is the one
            // chosen; every other sub-panel gets false.
            boolean fireDefaultEnabled = b && typeSelector.isSelected(entry.getKey());
            entry.getValue().setSelected(fireDefaultEnabled);
        }
    }

    @Override
	public SessionConfig getSessionConfig() {
        return getCurrentPanel().getSessionConfig();
    }
    
    @Override
	public void activate() {
		super.activate();
		// Only the current card is switched, because updateVisibility has already made every other
		// card inactive.
		getCurrentPanel().setActive(true);  
	}
	
    
	@Override
	public void deactivate() {
		super.deactivate();
		getCurrentPanel().setActive(false);
	}

	private void registerListener() {
        typeSelector.addActionListener((e) -> {
            updateVisibility();
        });
    }

    @Override
	public AttachModel getAttachModel() {
        return getCurrentPanel().getAttachModel();
    }

    @Override
    public void updateOpenEnabled(boolean enabled) {
        // The current sub-panel refreshes its state before the superclass handles the open-enabled
        // update.
        getCurrentPanel().updateState();
        super.updateOpenEnabled(enabled);
    }

    @Override
    protected boolean isOpenEnabled() {
        return getCurrentPanel().isOpenEnabled();
    }

    @Override
    public boolean checkInput() {
        return getCurrentPanel().checkInput();
    }

    public AttachableInfo getAttachInfo() {
        return getCurrentPanel().getAttachInfo();
    }
    
    private AttachTypePanel getCurrentPanel() {
        return panelsByType.get(typeSelector.getSelected());
    }

    /**
     * Each constant builds its own sub-panel class; the selector choices and the cards are both
     * built from values(), so a new constant adds both.
     */
    public enum AttachType {
        LOCAL(FrontendMessages.getMessage("attach.type.local")) {
            @Override
            public AttachTypePanel createPanel(QuickAttachPanel host) {
                return new LocalAttachPanel(host);
            }
        },
        REMOTE(FrontendMessages.getMessage("attach.type.remote")) {
            @Override
            public AttachTypePanel createPanel(QuickAttachPanel host) {
                return new RemoteAttachPanel(host);
            }
        };

        private String label;

        AttachType(String label) {
            this.label = label;
        }

        public abstract AttachTypePanel createPanel(QuickAttachPanel host);

        @Override
        public String toString() {
            // Returns the localized label instead of the constant name, so the label is what
            // appears as text.
            return label;
        }
    }

}
