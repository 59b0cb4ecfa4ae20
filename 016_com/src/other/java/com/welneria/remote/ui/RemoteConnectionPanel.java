/*
 * Lets the user pick a connection type in a combo box and edit its settings on a matching card: a
 * direct host and port form, or an SSH tunnel form whose config, validation and error handling
 * come from the subclass. Changing the selection flips the card by the type's name and rewrites
 * the summary text. loadSettings fills both cards and then selects the stored type; saveSettings,
 * isInputValid, getAddress and focusSelectedField act only on the card of the selected type.
 */
package com.welneria.remote.ui;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.ComboSelector;
import com.welneria.framework.gui.DescriptionPanel;
import com.welneria.framework.gui.FocusErrorAction;
import com.welneria.framework.gui.HyperlinkTextPane;
import com.welneria.framework.gui.NumberTextField;
import com.welneria.framework.gui.text.LicenseTextField;
import com.welneria.remote.type.ConnectionSettings;
import com.welneria.remote.type.ConnectionType;
import com.welneria.remote.type.SshTunnelConfig;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

/**
 * Connection panel supporting SSH tunnel and direct connections.
 * Subclasses supply domain-specific defaults and port settings.
 */
public abstract class RemoteConnectionPanel extends JPanel {

    public static final String REMOTE_TYPE_KEY = "remoteType";
    public static final String ADDRESS_KEY = "address";
    public static final String PORT_FIELD_NAME = "portTextField";
    public static final String DEFAULT_PORT_BUTTON_NAME = "defaultPortButton";

    /**
     * Used when the constructor gets a null action: shows the message through the application
     * context, then moves focus to the field at fault.
     */
    public static final FocusErrorAction FOCUS_ON_ERROR =
        (msg, comp) -> {
            AppContext.getInstance().showError(comp, msg, null, 2);
            comp.requestFocus();
        };

    private ComboSelector<ConnectionType> typeSelector;
    private EnumMap<ConnectionType, RemotePanelBase> panelsByType;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    private FocusErrorAction errorAction;
    private HyperlinkTextPane hyperlinkPane;
    private DescriptionPanel compactSummary;
    private PanelStyle style;
    private boolean showPort;

    /**
     * buildComponents must run before layoutComponents, which adds what it creates; the hyperlink
     * pane is added last and only in FULL style. DirectPanel is built here, so the subclass's
     * getDefaultPort runs before the subclass constructor and must not rely on its fields.
     */
    public RemoteConnectionPanel(FocusErrorAction errorAction, PanelStyle style, boolean showPort) {
        this.errorAction = errorAction != null ? errorAction : FOCUS_ON_ERROR;
        this.style = style;
        this.showPort = showPort;

        buildComponents();
        layoutComponents();
        if (style == PanelStyle.FULL) {
            add(hyperlinkPane, "newline para, spanx, growx");
        }
    }

    protected abstract String getDirectSummary();

    protected abstract String getSshSummary();

    protected abstract String getSizeLabelText();

    /**
     * Returns the default port appropriate for this connection context.
     */
    protected abstract int getDefaultPort();

    /**
     * Returns the SSH tunnel config managed by this panel.
     */
    protected abstract SshTunnelConfig getTunnelConfig();

    /**
     * Returns validation features for the SSH panel.
     */
    protected abstract Validation getValidation();

    protected void buildComponents() {
        hyperlinkPane = new HyperlinkTextPane();
        hyperlinkPane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                onHyperlink(e.getDescription());
            }
        });

        typeSelector = new ComboSelector<>(ConnectionType.values());
        typeSelector.setName(REMOTE_TYPE_KEY);
        typeSelector.addSelectionListener(e -> {
            // Cards are keyed by the constant's name(), the same string used when they are added
            // below.
            cardLayout.show(cardPanel, getSelectedType().name());
            refreshSummary();
        });

        cardPanel = new JPanel();
        cardLayout = new CardLayout();
        cardPanel.setLayout(cardLayout);

        // EnumMap iterates in declaration order, so the SSH card is added first and is the one
        // CardLayout shows until a selection change.
        panelsByType = new EnumMap<>(ConnectionType.class);
        panelsByType.put(ConnectionType.DIRECT, new DirectPanel());
        panelsByType.put(ConnectionType.SSH, new SshPanel());
        for (Map.Entry<ConnectionType, RemotePanelBase> entry : panelsByType.entrySet()) {
            cardPanel.add(entry.getValue(), entry.getKey().name());
        }

        compactSummary = new DescriptionPanel("", panelsByType.values().toArray(new JComponent[0]));
    }

    protected void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
        add(typeSelector);
        add(cardPanel, "split, growx");
        // Only COMPACT places the summary panel inline beside the cards.
        if (style == PanelStyle.COMPACT) {
            add(compactSummary);
        }
    }

    public FocusErrorAction getErrorAction() {
        return errorAction;
    }

    protected void onHyperlink(String description) {
        // no-op by default
    }

    protected PanelStyle getStyle() {
        return style;
    }

    protected boolean isShowPort() {
        return showPort;
    }

    /**
     * COMPACT writes to the inline summary panel; every other style writes to the hyperlink pane,
     * which only FULL adds to the layout.
     */
    protected void refreshSummary() {
        if (style == PanelStyle.COMPACT) {
            compactSummary.setSummary(currentSummary(), 350);
        } else {
            hyperlinkPane.setText(currentSummary());
        }
    }

    /**
     * Picks the subclass text for the selected type; a constant not handled here throws.
     */
    private String currentSummary() {
        ConnectionType type = getSelectedType();
        switch (type) {
            case DIRECT:
                return getDirectSummary();
            case SSH:
                return getSshSummary();
            default:
                throw new IllegalStateException(type.name());
        }
    }

    public ConnectionType getSelectedType() {
        return typeSelector.getSelected();
    }

    public void setSelectedType(ConnectionType type) {
        typeSelector.setSelected(type);
    }

    /**
     * Gives label the width of a fresh label showing getSizeLabelText while keeping its own
     * height, so it lines up with the port label on the direct card.
     */
    protected JComponent alignToSizeLabel(JLabel label) {
        Dimension d = label.getPreferredSize();
        d.width = createSizeLabel().getPreferredSize().width;
        label.setPreferredSize(d);
        return label;
    }

    private JLabel createSizeLabel() {
        return new JLabel(getSizeLabelText());
    }

    /**
     * Every card is filled, not only the selected one, so switching type afterwards shows loaded
     * values; the stored type is selected last.
     */
    public void loadSettings(ConnectionSettings s) {
        for (RemotePanelBase panel : panelsByType.values()) {
            panel.loadSettings(s);
        }
        typeSelector.setSelected(s.getType());
    }

    /**
     * Only the selected card writes its fields; edits on the other card are not saved.
     */
    public void saveSettings(ConnectionSettings s) {
        ConnectionType type = getSelectedType();
        s.setType(type);
        panelsByType.get(type).saveSettings(s);
    }

    public boolean isInputValid() {
        return panelsByType.get(getSelectedType()).isInputValid();
    }

    protected boolean validate(JTextField addressField, NumberTextField portField, ValidationMode mode) {
        return FieldValidator.validate(addressField, portField, mode, errorAction);
    }

    public boolean isSsh() {
        return typeSelector.getSelected() == ConnectionType.SSH;
    }

    public void focusSelectedField() {
        panelsByType.get(getSelectedType()).focusSelectedField();
    }

    public String getAddress() {
        return panelsByType.get(getSelectedType()).getAddress();
    }

    /**
     * Layout variants of the panel.
     */
    public static enum PanelStyle {
        FULL, COMPACT, PLAIN, NO_PORT;
    }

    /**
     * Direct-connection card: an address field and, when showPort is set, a port field, its label
     * and a button that restores the default port.
     */
    private class DirectPanel extends RemotePanelBase {
        private JTextField addressField = new LicenseTextField();
        private NumberTextField portField;
        private JButton defaultPortButton;

        public DirectPanel() {
            addressField.setName(ADDRESS_KEY);
            portField = new NumberTextField(5);
            portField.setName(PORT_FIELD_NAME);
            defaultPortButton = FieldValidator.createDefaultPortButton(portField, RemoteConnectionPanel.this.getDefaultPort());
            defaultPortButton.setName(DEFAULT_PORT_BUTTON_NAME);

            setLayout(new MigLayout("insets 0", "[grow][][][]"));
            add(addressField, "growx" + (showPort ? "" : ", spanx"));
            if (showPort) {
                add(createSizeLabel());
                add(portField);
                add(defaultPortButton);
            }
        }

        @Override
        public void loadSettings(ConnectionSettings s) {
            String host = s.getHost();
            int port = s.getPort();
            // With a port field, host and port are shown apart, and a non-positive port leaves the
            // field empty. Without one, a positive non-default port is appended to the host: with
            // default 5000, host srv and port 6000 show srv:6000, while port 5000 or 0 shows srv.
            if (showPort) {
                addressField.setText(host);
                if (port > 0) {
                    portField.setText(String.valueOf(port));
                } else {
                    portField.setText("");
                }
            } else {
                if (port > 0 && port != RemoteConnectionPanel.this.getDefaultPort()) {
                    addressField.setText(host + ":" + port);
                } else {
                    addressField.setText(host);
                }
            }
        }

        @Override
        public void saveSettings(ConnectionSettings s) {
            // Without a port field the address text is saved as typed, including any :port suffix,
            // and the port is left unchanged. With one, the port text must parse as an int, so
            // validate first; empty text throws NumberFormatException.
            s.setHost(addressField.getText());
            if (showPort) {
                s.setPort(Integer.parseInt(portField.getText()));
            }
        }

        @Override
        public boolean isInputValid() {
            if (showPort) {
                return RemoteConnectionPanel.this.validate(addressField, portField, ValidationMode.GENERIC);
            } else {
                return FieldValidator.validate(addressField, ValidationMode.GENERIC, errorAction);
            }
        }

        @Override
        public String getAddress() {
            return addressField.getText();
        }

        @Override
        public void focusSelectedField() {
            addressField.requestFocus();
        }
    }

    /**
     * Delegates the tunnel config, validation features and error action to the outer panel, so the
     * subclass controls them.
     */
    private class SshPanel extends RemotePanelBase.RemotePanelBaseWithFields {
        @Override
        protected SshTunnelConfig getTunnelConfig() {
            return RemoteConnectionPanel.this.getTunnelConfig();
        }

        @Override
        protected Validation getValidation() {
            return RemoteConnectionPanel.this.getValidation();
        }

        @Override
        protected FocusErrorAction getErrorAction() {
            return errorAction;
        }
    }
}
