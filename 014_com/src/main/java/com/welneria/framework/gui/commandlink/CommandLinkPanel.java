/*
 * Panel that lays out an optional icon, title and description, a column of CommandLinkButtons and
 * an optional footer, and reports which command was chosen. Everything is configured through the
 * with methods. It is built into a MigLayout only once, on the first reshape or size query; after
 * that, later with calls change fields but not the layout. Clicking a button, pressing Enter or
 * pressing Escape all report through the single CommandSelectionListener, and Escape reports null.
 */
package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.selection.SelectionListener;
import com.welneria.framework.gui.selection.SelectionSource;
import com.install4j.runtime.util.WindowsLafHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CommandLinkPanel extends JPanel implements SelectionSource<CommandLinkButton> {

    private boolean built;

    private List<CommandLinkButton> commands;

    private String title;

    private String description;
    
    private String footer;

    private Icon icon;
    
    /**
     * Button action listeners are attached in buildLayout only when this field is non-null, so it
     * must be set before the first layout. A later replacement is still used, because the action
     * listener reads the field on each click.
     */
    private CommandSelectionListener listener;

    private CommandLinkButton selectedCommand;

    /**
     * True while super.getPreferredSize runs; nested size queries on this panel then return the
     * current size instead of computing again.
     */
    private boolean sizing;

    public CommandLinkPanel(List<CommandLinkButton> commands) {
        this.commands = commands;
        // Enter reports the recommended command and Escape cancels, whenever focus is anywhere
        // inside this panel.
        KeyBindings.bindKeyCode(JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this, this, (a) -> notifyPreselected(), KeyEvent.VK_ENTER, 0);
        KeyBindings.bindKeyCode(JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this, this, (a) -> notifyCancelled(), KeyEvent.VK_ESCAPE, 0);
    }

    public List<CommandLinkButton> getCommands() {
        return commands;
    }

    public CommandLinkButton getSelectedCommand() {
        return selectedCommand;
    }

    public CommandLinkPanel withTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public CommandLinkPanel withDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CommandLinkPanel withIcon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public Icon getIcon() {
        return icon;
    }

    public CommandLinkPanel withFooter(String footerText) {
        this.footer = footerText;
        return this;
    }

    public String getFooter() {
        return footer;
    }

    public CommandLinkPanel withListener(CommandSelectionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void reshape(int x, int y, int w, int h) {
        buildLayout();
        super.reshape(x, y, w, h);
    }
    
    @Override
    public void setSelectionListener(SelectionListener<CommandLinkButton> listener) {
    	// Adapts the generic selection listener and replaces any listener set before.
    	withListener((b) -> {
    		listener.selectionMade(b);
    	});
    }

    private void buildLayout() {
        if (built) {
            return;
        }
        if (listener != null) {
            ActionListener al = (a) -> {
                // Only button actions update selectedCommand; the Enter and Escape paths leave it
                // unchanged.
                selectedCommand = (CommandLinkButton) a.getSource();
                listener.commandSelected(selectedCommand);
            };
            for (CommandLinkButton button : commands) {
                button.addActionListener(al);
            }
        }
        setLayout(new MigLayout("insets 10, wrap", "[]unrel[grow]", createRowConstraints()));
        boolean hasIcon = icon != null;
        if (hasIcon) {
            // With an icon, the icon spans the title and description rows in the first column;
            // without one, title and description span both columns.
            add(new JLabel(icon), "spany 2");
        }

        if (title != null) {
            add(WindowsLafHelper.makeWindowsTitleLabel(new JLabel(title)), hasIcon ? "" : "spanx");
        }
        if (description != null) {
            add(new DescriptionPane(description), hasIcon ? "skip" : "spanx");
        }

        for (CommandLinkButton button : commands) {
            add(button, "growx, spanx");
        }
        if (footer != null) {
        	add(new DescriptionPane(footer), "spanx");
        }
        setOpaque(true);
        setBackground(Color.WHITE);
        built = true;
    }

    /**
     * Builds one row per title, description, button and footer. For example, a title, a
     * description, two buttons and no footer give "[][]para[]unrel[]unrel".
     */
    private String createRowConstraints() {
        StringBuilder sb = new StringBuilder();
        if (title != null) {
            sb.append("[]");
        }
        if (description != null) {
            sb.append("[]");
        }
        // A paragraph gap separates the header rows from the first button only when there is a
        // title or description.
        if (sb.length() > 0) {
            sb.append("para");
        }
        for (CommandLinkButton button : commands) {
            sb.append("[]unrel");
        }
        if (footer != null) {
        	sb.append("[]");
        }
        return sb.toString();
    }

    @Override
    public Dimension getMinimumSize() {
        buildLayout();
        if (sizing) {
            return getSize();
        }
        return super.getMinimumSize();
    }

    @Override
    public Dimension getPreferredSize() {
        buildLayout();
        if (sizing) {
            return getSize();
        }
        sizing = true;
        try {
            return super.getPreferredSize();
        } finally {
            sizing = false;
        }
    }


    @Override
    public Dimension getMaximumSize() {
        buildLayout();
        return super.getMaximumSize();
    }

    private void notifyPreselected() {
        if (listener == null) {
            return;
        }
        for (CommandLinkButton button : commands) {
            // Reports every recommended button in list order, so the listener is called once per
            // recommended button; with none, Enter reports nothing.
            if (button.isRecommended()) {
                listener.commandSelected(button);
            }
        }
    }
    
    private void notifyCancelled() {
        if (listener == null) {
            return;
        }
        listener.commandSelected(null);
    }
}
