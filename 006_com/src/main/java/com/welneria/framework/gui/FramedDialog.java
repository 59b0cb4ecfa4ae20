package com.welneria.framework.gui;

import com.welneria.framework.gui.toolbar.MenuBuilder;

import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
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
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * A modal dialog whose frame (title, optional menu bar and tool bar, content, OK, Cancel and Help
 * buttons) is built from the hooks below. The frame is built once, when the dialog is first made
 * displayable or shown, so the hooks run after the subclass constructor has set its fields.
 * Cancel, the cancel key stroke and closing the window run {@link #cancel()}; OK and the
 * menu-shortcut Enter key run {@link #ok()}.
 */
public abstract class FramedDialog extends BaseDialog implements ActionListener {

    /**
     * Whether the dialog has a tool bar above its content.
     */
    public enum BarStyle {
        /** No tool bar; the content has the dialog insets. */
        NONE,
        /** A tool bar above the content; the content has no insets. */
        TOOL_BAR
    }

    private boolean constructed;
    private boolean built;
    private boolean canceled = true;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private JToolBar toolBar;

    protected FramedDialog(Window owner) {
        super(owner);
        setModalityType(ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }

            @Override
            public void windowOpened(WindowEvent e) {
                Component focus = getInitialFocusComponent();
                if (focus != null) {
                    focus.requestFocusInWindow();
                }
            }
        });
        // BaseDialog packs while it is constructed; the peer is released again so the frame is
        // built from the hooks when the dialog is next made displayable.
        removeNotify();
        constructed = true;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (constructed) {
            buildFrame();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            buildFrame();
            canceled = true;
        }
        super.setVisible(visible);
    }

    private void buildFrame() {
        if (built) {
            return;
        }
        built = true;
        setTitle(getTitleText());
        createComponents();
        setupButtons();
        setupToolBar();
        if (hasMenuBar()) {
            MenuBuilder items = new MenuBuilder();
            fillMenuBar(items);
            JMenuBar menuBar = new JMenuBar();
            for (JMenuItem item : items.getItems()) {
                menuBar.add(item);
            }
            setJMenuBar(menuBar);
        }
        setContentPanel(createFramePanel());
        registerKeys();
        setBounds(computeBounds());
    }

    private JPanel createFramePanel() {
        JPanel panel = new JPanel(new BorderLayout());
        if (toolBar != null) {
            panel.add(toolBar, BorderLayout.NORTH);
        }
        JComponent content = createContentPanel();
        if (getBarStyle() == BarStyle.NONE) {
            content.setBorder(BorderFactory.createEmptyBorder(SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP, 0, SwingUtils.LARGE_GAP));
        }
        panel.add(content, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP, SwingUtils.LARGE_GAP));
        if (helpButton != null) {
            buttonPanel.add(helpButton, BorderLayout.WEST);
        }
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, SwingUtils.LARGE_GAP, 0));
        right.add(okButton);
        right.add(cancelButton);
        buttonPanel.add(right, BorderLayout.EAST);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        return panel;
    }

    // ---- hooks

    protected abstract String getTitleText();

    protected abstract JComponent createContentPanel();

    /**
     * The width of the dialog; a negative value is the least width, the preferred width is used
     * when it is larger.
     */
    protected abstract int getDialogWidth();

    protected abstract int getDialogHeight();

    /**
     * Creates the OK, Cancel and, when the dialog has a help id, Help buttons.
     */
    protected void createComponents() {
        okButton = new JButton("OK");
        cancelButton = new JButton("Cancel");
        if (getHelpId() != null) {
            helpButton = new JButton("Help");
        }
    }

    protected void setupButtons() {
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        if (helpButton != null) {
            helpButton.addActionListener(this);
        }
    }

    /**
     * Creates and fills the tool bar when the bar style is {@link BarStyle#TOOL_BAR}.
     */
    protected void setupToolBar() {
        if (getBarStyle() == BarStyle.TOOL_BAR) {
            ToolBarBuilder items = new ToolBarBuilder();
            fillToolBar(items);
            toolBar = new JToolBar();
            toolBar.setFloatable(false);
            items.populateToolBar(toolBar);
        }
    }

    protected void fillToolBar(ToolBarBuilder toolBar) {
    }

    protected boolean hasMenuBar() {
        return false;
    }

    protected void fillMenuBar(MenuBuilder items) {
    }

    protected BarStyle getBarStyle() {
        return BarStyle.NONE;
    }

    protected String getHelpId() {
        return null;
    }

    protected KeyStroke getCancelKeyStroke() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    }

    protected Component getInitialFocusComponent() {
        return okButton;
    }

    /**
     * Binds the cancel key stroke to {@link #cancel()} and the menu-shortcut Enter key to
     * {@link #ok()}, so plain Enter stays with the focused component.
     */
    protected void registerKeys() {
        JRootPane rootPane = getRootPane();
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(getCancelKeyStroke(), "cancelDialog");
        rootPane.getActionMap().put("cancelDialog", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, ShortcutMenu.menuShortcutMask), "okDialog");
        rootPane.getActionMap().put("okDialog", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (okButton.isEnabled()) {
                    ok();
                }
            }
        });
    }

    @Override
    protected int getDefaultWidth() {
        return getDialogWidth();
    }

    @Override
    protected int getDefaultHeight() {
        return getDialogHeight();
    }

    // ---- OK and cancel

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == okButton) {
            ok();
        } else if (source == cancelButton) {
            cancel();
        } else if (source == helpButton) {
            SwingLafUtils.getHelpHandler().showHelp(getHelpId());
        }
    }

    protected void ok() {
        canceled = false;
        setVisible(false);
    }

    protected void cancel() {
        canceled = true;
        setVisible(false);
    }

    /**
     * Whether the dialog was closed without OK.
     */
    public boolean isCanceled() {
        return canceled;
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

    protected JToolBar getToolBar() {
        return toolBar;
    }
}
