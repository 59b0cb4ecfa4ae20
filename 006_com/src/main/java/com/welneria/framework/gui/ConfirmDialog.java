package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * A modal dialog with a content, OK and Cancel buttons and, when it has a help key, a Help
 * button. A subclass builds it by calling {@link #initialize()} in its constructor and gives the
 * title, the content and the size through the hooks below. OK runs the accept chain
 * ({@link #okPressed()} down to {@link #applySize()}), which hides the dialog; Cancel, Escape and
 * closing the window run {@link #cancel()}. After the dialog is hidden, {@link #isReady()} tells
 * whether it was cancelled.
 */
public abstract class ConfirmDialog extends JDialog implements ActionListener {

    /**
     * How the content is placed in the dialog.
     */
    public enum LayoutMode {
        /** Content with the dialog insets, buttons below. */
        FULL,
        /** Content without insets, buttons below. */
        NONE,
        /** Content without insets, buttons below a separator like a tool bar. */
        TOOL_BAR
    }

    private static final int DEFAULT_WIDTH = 500;
    private static final int DEFAULT_HEIGHT = 400;

    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private JComponent content;
    private boolean cancelled = true;
    private boolean activated;

    protected ConfirmDialog(Window owner) {
        super(owner, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    /**
     * Builds the dialog: title, components, buttons, layout, listeners and size.
     */
    protected void initialize() {
        setTitle(createTitle());
        createComponents();
        setupComponents();
        createButtons();
        buildLayout();
        addListeners();
        registerKeyBindings();
        adjustSize();
    }

    // ---- hooks

    protected String createTitle() {
        return "";
    }

    protected String getHelpKey() {
        return null;
    }

    protected void createComponents() {
    }

    protected void setupComponents() {
    }

    /**
     * The content of the dialog; the hooks of this chain are alternatives, a subclass overrides one.
     */
    protected JComponent createContent() {
        return createMainComponent();
    }

    protected JComponent createMainComponent() {
        return getScaledSavedBounds();
    }

    protected JComponent getScaledSavedBounds() {
        return getContentComponent();
    }

    protected JComponent getContentComponent() {
        return new JPanel();
    }

    /**
     * A panel above the content, or null.
     */
    protected JPanel createHeader() {
        return null;
    }

    protected void onContentCreated(JComponent content) {
    }

    protected LayoutMode getLayoutMode() {
        return LayoutMode.FULL;
    }

    /**
     * Adds components left of the OK and Cancel buttons.
     */
    protected void addButtonPanelExtras(JPanel buttonPanel) {
    }

    /**
     * The width of the dialog; 0 or less packs it, a negative value is then the least width. The
     * hooks of this chain are alternatives, a subclass overrides one.
     */
    protected int getBaseWidth() {
        return getPreferredWidth();
    }

    protected int getPreferredWidth() {
        return getDefaultWidth();
    }

    protected int getDefaultWidth() {
        return getInitialWidth();
    }

    protected int getInitialWidth() {
        return getDialogWidth();
    }

    protected int getDialogWidth() {
        return DEFAULT_WIDTH;
    }

    protected int getBaseHeight() {
        return getPreferredHeight();
    }

    protected int getPreferredHeight() {
        return getDefaultHeight();
    }

    protected int getDefaultHeight() {
        return getInitialHeight();
    }

    protected int getInitialHeight() {
        return getDialogHeight();
    }

    protected int getDialogHeight() {
        return DEFAULT_HEIGHT;
    }

    protected void onFirstActivated() {
    }

    // ---- building

    protected void createButtons() {
        okButton = new JButton("OK");
        cancelButton = new JButton("Cancel");
        if (getHelpKey() != null) {
            helpButton = new JButton("Help");
        }
    }

    protected void buildLayout() {
        content = createContent();
        onContentCreated(content);

        JPanel panel = new JPanel(new BorderLayout(0, SwingUtils.LARGE_GAP));
        LayoutMode mode = getLayoutMode();
        if (mode == LayoutMode.FULL) {
            panel.setBorder(BorderFactory.createEmptyBorder(SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP));
        }
        JPanel header = createHeader();
        if (header != null) {
            panel.add(header, BorderLayout.NORTH);
        }
        if (content != null) {
            panel.add(content, BorderLayout.CENTER);
        }
        JPanel buttonPanel = createButtonPanel();
        if (mode != LayoutMode.FULL) {
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP));
        }
        if (mode == LayoutMode.TOOL_BAR) {
            JPanel south = new JPanel(new BorderLayout(0, SwingUtils.LARGE_GAP));
            south.add(SwingLafUtils.createSeparator(), BorderLayout.NORTH);
            south.add(buttonPanel, BorderLayout.CENTER);
            panel.add(south, BorderLayout.SOUTH);
        } else {
            panel.add(buttonPanel, BorderLayout.SOUTH);
        }
        setContentPane(panel);
        if (okButton != null) {
            getRootPane().setDefaultButton(okButton);
        }
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel(new BorderLayout());
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        if (helpButton != null) {
            left.add(helpButton);
        }
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, SwingUtils.LARGE_GAP, 0));
        addButtonPanelExtras(right);
        if (okButton != null) {
            right.add(okButton);
        }
        if (cancelButton != null) {
            right.add(cancelButton);
        }
        buttonPanel.add(left, BorderLayout.WEST);
        buttonPanel.add(right, BorderLayout.EAST);
        return buttonPanel;
    }

    protected void addListeners() {
        for (JButton button : new JButton[] {okButton, cancelButton, helpButton}) {
            if (button != null) {
                button.addActionListener(this);
            }
        }
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (isCloseAllowed()) {
                    cancel();
                }
            }

            @Override
            public void windowActivated(WindowEvent e) {
                if (!activated) {
                    activated = true;
                    onFirstActivated();
                }
            }
        });
    }

    /**
     * Handles the OK, Cancel and Help buttons.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == okButton) {
            okPressed();
        } else if (source == cancelButton) {
            cancel();
        } else if (source == helpButton) {
            SwingLafUtils.getHelpHandler().showHelp(getHelpKey());
        }
    }

    protected KeyStroke getEscapeKeyStroke() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    }

    protected void registerKeyBindings() {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(getEscapeKeyStroke(), "cancelDialog");
        getRootPane().getActionMap().put("cancelDialog", new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                cancel();
            }
        });
        String helpKey = getHelpKey();
        if (helpKey != null) {
            SwingLafUtils.getHelpHandler().setDefaultButton(getRootPane(), helpKey);
        }
    }

    /**
     * Sizes the dialog from the base size and centers it on its owner.
     */
    protected void adjustSize() {
        setBounds(getInitialBounds());
    }

    protected Rectangle getInitialBounds() {
        return computeBounds();
    }

    public Rectangle computeBounds() {
        pack();
        Dimension preferred = getSize();
        int width = getBaseWidth();
        int height = getBaseHeight();
        width = width > 0 ? width : Math.max(preferred.width, -width);
        height = height > 0 ? height : Math.max(preferred.height, -height);
        setSize(width, height);
        setLocationRelativeTo(getOwner());
        return getBounds();
    }

    // ---- OK and cancel

    /**
     * Whether OK may close the dialog now.
     */
    protected boolean isApplyAllowed() {
        return true;
    }

    protected boolean isCloseAllowed() {
        return true;
    }

    /**
     * OK was pressed. The hooks down to {@link #applySize()} are alternatives; the last one closes.
     */
    protected void okPressed() {
        if (isApplyAllowed()) {
            performOk();
        }
    }

    protected void performOk() {
        accept();
    }

    protected void accept() {
        commit();
    }

    protected void commit() {
        applySize();
    }

    protected void applySize() {
        cancelled = false;
        close();
    }

    protected void cancel() {
        cancelled = true;
        close();
    }

    public void close() {
        setVisible(false);
        dispose();
    }

    /**
     * Whether the dialog was cancelled, or not closed with OK yet.
     */
    public boolean isReady() {
        return cancelled;
    }

    public boolean isCanceled() {
        return cancelled;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            cancelled = true;
        }
        super.setVisible(visible);
    }

    // ---- access

    protected JButton getOkButton() {
        return okButton;
    }

    protected JButton getCancelButton() {
        return cancelButton;
    }

    protected JButton getHelpButton() {
        return helpButton;
    }

    public JComponent getContent() {
        return content;
    }

    protected Window getOwnerWindow() {
        return getOwner();
    }
}
