package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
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
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * A modal dialog with a content and OK, Cancel and (with a help key) Help buttons. A subclass
 * builds it by calling {@link #initialize2()} in its constructor and
 * gives the title, the content and the size through the hooks below. OK runs the accept chain
 * ({@link #initialize()} down to {@link #confirm()}), where a subclass takes over the input before
 * it calls the super method, which closes the dialog; Cancel, Escape and closing the window call
 * {@link #cancelAndHide()}. After the dialog is hidden, {@link #isCancelled()} tells how it was
 * closed.
 */
public abstract class AbstractDialog extends JDialog implements ActionListener {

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

    protected AbstractDialog(Window owner) {
        super(owner, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    /**
     * Builds the dialog: title, buttons, layout, listeners, key bindings and place.
     */
    protected void initialize2() {
        // The buttons exist before the hooks run, so a subclass can already enable or disable them
        // while it creates its components.
        createButtons();
        onInit();
        setTitle(getDialogTitle());
        buildLayout();
        setupContent();
        addListeners();
        bindKeys();
        relocate();
    }

    /**
     * Runs once the content and the buttons are in place, for changes to them.
     */
    protected void setupContent() {
    }

    protected void initialize3() {
        initialize2();
    }

    protected void setupDialog() {
        initialize2();
    }

    protected void initDialog() {
        initialize2();
    }

    // ---- hooks

    protected void onInit() {
        setupComponents();
    }

    /**
     * Creates the components the content needs; runs first while the dialog is built.
     */
    protected void setupComponents() {
        createComponents();
    }

    protected void createComponents() {
    }

    protected String getDialogTitle() {
        return createTitle();
    }

    protected String createTitle() {
        return getTitleText();
    }

    protected String getTitleText() {
        return "";
    }

    /**
     * A line below the title in the dialog, or null.
     */
    protected String getSubtitle() {
        return null;
    }

    protected String getHelpKey() {
        return null;
    }

    /**
     * The content of the dialog; a subclass overrides one of the two hooks.
     */
    protected JComponent createContent() {
        return createMainComponent();
    }

    protected JComponent createMainComponent() {
        return computeSize();
    }

    protected JComponent computeSize() {
        return getScaledSavedBounds();
    }

    protected JComponent getScaledSavedBounds() {
        return getContentComponent();
    }

    protected JComponent getContentComponent() {
        return new JPanel();
    }

    /**
     * Runs with the created content, null included, before it is laid out.
     */
    protected void onContentCreated(JComponent content) {
    }

    protected void onContentAttached(JComponent content) {
    }

    /**
     * A panel above the content, or null; it takes the place of the subtitle.
     */
    protected JPanel createHeader() {
        return null;
    }

    protected LayoutMode getLayoutMode() {
        return LayoutMode.FULL;
    }

    /**
     * A panel at the left of the buttons, or null.
     */
    protected JPanel createExtraPanel() {
        return null;
    }

    protected void addExtraButtons(JPanel buttonPanel) {
        addButtonPanelExtras(buttonPanel);
    }

    /**
     * Adds components left of the OK and Cancel buttons.
     */
    protected void addButtonPanelExtras(JPanel buttonPanel) {
    }

    protected boolean hasCancelButton() {
        return true;
    }

    /**
     * Whether the buttons are pushed to the right by glue.
     */
    protected boolean hasExtraGlue() {
        return true;
    }

    protected boolean useDialogInsets() {
        return true;
    }

    protected void onFirstActivated() {
    }

    /**
     * The width of the dialog; 0 or less packs it, a negative value is then the least width. The
     * hooks of this chain are alternatives, a subclass overrides one.
     */
    protected int getBaseWidth() {
        return getPreferredWidth();
    }

    protected int getPreferredWidth() {
        return getDialogWidth();
    }

    protected int getDialogWidth() {
        return getDefaultWidth();
    }

    protected int getDefaultWidth() {
        return getInitialWidth();
    }

    protected int getInitialWidth() {
        return DEFAULT_WIDTH;
    }

    protected int getBaseHeight() {
        return getPreferredHeight();
    }

    protected int getPreferredHeight() {
        return getDialogHeight();
    }

    protected int getDialogHeight() {
        return getDefaultHeight();
    }

    protected int getDefaultHeight() {
        return getInitialHeight();
    }

    protected int getInitialHeight() {
        return DEFAULT_HEIGHT;
    }

    // ---- building

    protected void createButtons() {
        okButton = new JButton("OK");
        if (hasCancelButton()) {
            cancelButton = new JButton("Cancel");
        }
        if (getHelpKey() != null) {
            helpButton = new JButton("Help");
        }
    }

    protected void buildLayout() {
        content = createContent();
        onContentCreated(content);
        JPanel panel = new JPanel(new BorderLayout(0, SwingUtils.LARGE_GAP));
        LayoutMode mode = getLayoutMode();
        if (mode == LayoutMode.FULL && useDialogInsets()) {
            panel.setBorder(BorderFactory.createEmptyBorder(SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP));
        }
        JPanel header = createHeader();
        String subtitle = getSubtitle();
        if (header != null) {
            panel.add(header, BorderLayout.NORTH);
        } else if (subtitle != null) {
            panel.add(new JLabel(subtitle), BorderLayout.NORTH);
        }
        if (content != null) {
            panel.add(content, BorderLayout.CENTER);
            onContentAttached(content);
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
        JPanel extra = createExtraPanel();
        if (extra != null) {
            left.add(extra);
        }
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, SwingUtils.LARGE_GAP, 0));
        if (hasExtraGlue()) {
            right.add(Box.createHorizontalGlue());
        }
        addExtraButtons(right);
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
                    cancelAndHide();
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
            cancelAndHide();
        } else if (source == helpButton) {
            SwingLafUtils.getHelpHandler().showHelp(getHelpKey());
        }
    }

    protected KeyStroke getEscapeKey() {
        return getEscapeKeyStroke();
    }

    protected KeyStroke getEscapeKeyStroke() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    }

    protected void bindKeys() {
        registerKeyBindings();
    }

    protected void registerKeyBindings() {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(getEscapeKey(), "cancelDialog");
        getRootPane().getActionMap().put("cancelDialog", new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                cancelAndHide();
            }
        });
        String helpKey = getHelpKey();
        if (helpKey != null) {
            SwingLafUtils.getHelpHandler().setDefaultButton(getRootPane(), helpKey);
        }
    }

    // ---- size and place

    /**
     * Sizes the dialog from the base size and centers it on its owner.
     */
    protected void relocate() {
        setBounds(getDialogBounds());
    }

    protected Rectangle getDialogBounds() {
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

    public Window getParentWindow() {
        return getOwner();
    }

    protected Window getOwnerWindow() {
        return getOwner();
    }

    // ---- OK and cancel

    /**
     * Whether OK may close the dialog now.
     */
    protected boolean isApplyAllowed() {
        return true;
    }

    /**
     * Whether closing the window cancels the dialog.
     */
    protected boolean isCloseAllowed() {
        return true;
    }

    protected void okPressed() {
        if (isApplyAllowed()) {
            initialize();
        }
    }

    /**
     * OK was pressed: a subclass takes over the input here (or in one of the hooks down to
     * {@link #confirm()}, which are alternatives) and calls the super method, which closes the
     * dialog, unless the input is not valid.
     */
    protected void initialize() {
        accept();
    }

    protected void accept() {
        applySize();
    }

    protected void applySize() {
        confirm();
    }

    protected void confirm() {
        cancelled = false;
        close();
    }

    protected void cancelAndHide() {
        cancel();
    }

    protected void cancel() {
        cancelled = true;
        close();
    }

    public void close() {
        setVisible(false);
        dispose();
    }

    public boolean isCancelled() {
        return cancelled;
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

    /**
     * Shows the wait cursor and blocks the buttons while a task runs.
     */
    protected void setBusy(boolean busy) {
        setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
        if (okButton != null) {
            okButton.setEnabled(!busy);
        }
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
}
