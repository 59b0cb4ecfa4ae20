package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ModalSupport;
import com.welneria.framework.gui.i.SelectionListener;
import com.welneria.framework.gui.i.SelectionSource;
import com.formdev.flatlaf.ui.FlatLineBorder;
import com.install4j.runtime.util.AlertLafHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * A "command link" panel that presents a choice between several commands.
 * <p>
 * The panel is composed of {@link CommandLinkButton} rows, or of titled groups of them.
 * Each command invokes the provided {@link CommandListener} and the clicked button is stored in
 * {@link #getSelected()}. Keyboard ENTER selects any command marked as default, ESC notifies the listener with null.
 * <p>
 * This class follows the builder-style API (methods return {@code this}) and provides optional
 * headers (title, subtitle), an optional status row (footer), an optional leading icon, and a
 * selection listener used to notify listeners when a command is activated.
 */
public class CommandLinkPanel extends JPanel implements SelectionSource<CommandLinkButton> {
    private boolean initialized;

    /** The button commands presented by the panel. */
    private List<CommandLinkButton> commands;

    /** Grouped command structure, or null if flat layout. */
    private List<CommandGroup> groups;

    private String title;

    private String subtitle;

    private String footer;

    private Icon icon;

    private CommandListener listener;

    /** The last clicked command, or null. */
    private CommandLinkButton selected;

    private boolean measuring;
    public CommandLinkPanel(List<CommandLinkButton> commands) {
        super();
        this.commands = commands;
        // Enter fires every default-marked command, not just the first.
        KeyBindings.bind(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this, this, e -> selectDefaults(), KeyEvent.VK_ENTER, 0);
        KeyBindings.bind(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this, this, e -> clearSelection(), KeyEvent.VK_ESCAPE, 0);
    }

    /**
     * Returns the commands presented by this panel.
     *
     * @return a list of commands
     */
    public List<CommandLinkButton> getCommands() {
        return commands;
    }

    /**
     * Sets grouped commands. When set, the panel uses a horizontally arranged,
     * titled group layout. Takes precedence over the flat command list.
     *
     * @param groups the command groups
     * @return this
     */
    public CommandLinkPanel setGroups(List<CommandGroup> groups) {
        this.groups = groups;
        // Flatten into the commands list
        this.commands = groups.stream()
                .flatMap(g -> g.getCommands().stream())
                .toList();
        return this;
    }

    /**
     * Returns the command groups, or {@code null} if using flat layout.
     *
     * @return a list of command groups or {@code null}
     */
    public List<CommandGroup> getGroups() {
        return groups;
    }

    /**
     * Returns the last clicked command or {@code null} if no command was clicked.
     *
     * @return the selected command or null
     */
    public CommandLinkButton getSelected() {
        return selected;
    }

    /**
     * Sets the panel title shown above commands.
     *
     * @param title the title text
     * @return this panel for chaining
     */
    public CommandLinkPanel setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Returns the panel title.
     *
     * @return the title text or null
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the smaller subtitle shown under the title.
     *
     * @param subtitle the subtitle text
     * @return this panel for chaining
     */
    public CommandLinkPanel setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    /**
     * Returns the subtitle text.
     *
     * @return the subtitle or null
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Sets an optional footer/status line at the bottom of the panel.
     *
     * @param status the status text
     * @return this panel for chaining
     */
    public CommandLinkPanel setFooter(String status) {
        this.footer = status;
        return this;
    }

    /**
     * Returns the optional footer/status text.
     *
     * @return the status text or null
     */
    public String getFooter() {
        return footer;
    }

    /**
     * Sets a left-side icon for the panel header.
     *
     * @param icon the icon to display
     * @return this panel for chaining
     */
    public CommandLinkPanel setIcon(Icon icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Returns the panel icon.
     *
     * @return the icon or null
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * Sets the listener notified when a command is activated.
     *
     * @param listener the listener to notify on selection
     * @return this panel for chaining
     */
    public CommandLinkPanel setListener(CommandListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void reshape(int x, int y, int w, int h) {
        // The layout is built lazily on first size query, so title, groups, footer and listener
        // must be set before the panel is shown.
        ensureBuilt();
        super.reshape(x, y, w, h);
    }

    @Override
    public void onSelect(SelectionListener<CommandLinkButton> listener) {
        setListener(listener::selected);
    }

    private void ensureBuilt() {
        if(initialized) {
            return;
        }

        // Attach selection behavior to all buttons (flat list)
        if(listener != null) {
            ActionListener al = e -> {
                selected = (CommandLinkButton) e.getSource();
                listener.commandSelected(selected);
            };
            for(CommandLinkButton b : commands) {
                b.addActionListener(al);
            }
        }

        if(groups != null) {
            buildGroupedLayout();
        } else {
            buildRowLayout();
        }

        setOpaque(true);
        setBackground(ModalSupport.panelColor());

        initialized = true;
    }

    private void buildRowLayout() {
        // Row count in the spec must match header, one row per command, then footer.
        setLayout(new MigLayout("insets 10, wrap", "[]unrel[grow]", rowSpec()));
        addHeader();
        for(CommandLinkButton b : commands) {
            add(b, "growx, spanx");
        }
        addFooterRow();
    }

    private void buildGroupedLayout() {
        setLayout(new MigLayout("insets 10, wrap", "[]unrel[grow]", groupedColumnSpec()));
        addHeader();

        // Build the columns spec: one growing column per group
        StringBuilder colSpec = new StringBuilder();
        for(int i = 0; i < groups.size(); i++) {
            if(i > 0) {
                colSpec.append("unrel");
            }
            colSpec.append("[grow,fill]");
        }

        JPanel groupRow = new JPanel(new MigLayout("insets 0", colSpec.toString(), "[]"));
        groupRow.setOpaque(false);
        for(CommandGroup group : groups) {
            JPanel gp = createGroupPanel(group);
            groupRow.add(gp, "aligny top, growy, sgx groups");
        }
        add(groupRow, "growx, spanx");

        addFooterRow();
    }

    private void addHeader() {
        boolean hasIcon = icon != null;
        if(hasIcon) {
            add(new JLabel(icon), "spany 2");
        }
        if(title != null) {
            add(AlertLafHelper.makeAlertTitleLabel(new JLabel(title)), hasIcon ? "" : "spanx");
        }
        if(subtitle != null) {
            add(new AlertLabel(subtitle).asComponent(), hasIcon ? "skip" : "spanx");
        }
    }

    private void addFooterRow() {
        if(footer != null) {
            add(new AlertLabel(footer).asComponent(), "spanx");
        }
    }

    private JPanel createGroupPanel(CommandGroup group) {
        JPanel panel = new JPanel(new MigLayout("insets 5, wrap", "[grow,fill]", ""));
        Color borderColor = UIManager.getColor("Separator.foreground");
        panel.setBorder(BorderFactory.createTitledBorder(
                new FlatLineBorder(new Insets(1, 1, 1, 1), borderColor, 1, 8), group.getTitle()));
        panel.setOpaque(false);
        for(CommandLinkButton button : group.getCommands()) {
            panel.add(button, "growx");
        }
        return panel;
    }

    private String groupedColumnSpec() {
        StringBuilder sb = new StringBuilder();
        appendHeaderSpec(sb);
        // The grouped layout has one row for all groups, unlike the row layout's row per command.
        sb.append("[]"); // the group row occupies 1 row
        if(footer != null) {
            sb.append("[]");
        }
        return sb.toString();
    }

    /**
     * Example: title, subtitle and two commands with a footer gives "[][]para[]unrel[]unrel[]".
     */
    private String rowSpec() {
        StringBuilder sb = new StringBuilder();
        appendHeaderSpec(sb);
        for(CommandLinkButton c : commands) {
            sb.append("[]unrel");
        }
        if(footer != null) {
            sb.append("[]");
        }
        return sb.toString();
    }

    private void appendHeaderSpec(StringBuilder sb) {
        if(title != null) {
            sb.append("[]");
        }
        if(subtitle != null) {
            sb.append("[]");
        }
        // The para gap is only added when there is a header row before it.
        if(!sb.isEmpty()) {
            sb.append("para");
        }
    }

    /**
     * While the preferred size is being computed, the current size is reported as minimum size.
     */
    @Override
    public Dimension getMinimumSize() {
        ensureBuilt();
        // Reporting the current size while measuring stops the layout from treating this panel's
        // minimum as a recursion back into preferred size.
        if(measuring) {
            return getSize();
        }
        return super.getMinimumSize();
    }

    @Override
    public Dimension getPreferredSize() {
        ensureBuilt();
        if(measuring) {
            return getSize();
        }
        // Reset in finally so an exception cannot leave later size queries stuck on the current
        // size.
        measuring = true;
        try {
            return super.getPreferredSize();
        } finally {
            measuring = false;
        }
    }

    @Override
    public Dimension getMaximumSize() {
        ensureBuilt();
        return super.getMaximumSize();
    }

    private void selectDefaults() {
        if(listener == null) {
            return;
        }
        for(CommandLinkButton command : commands) {
            // Clicks set selected, but this path notifies the listener without changing selected.
            if(command.isDefaultSelected()) {
                listener.commandSelected(command);
            }
        }
    }

    private void clearSelection() {
        if(listener == null) {
            return;
        }
        listener.commandSelected(null);
    }

}
