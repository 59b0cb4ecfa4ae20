/*
 * Holds a list of command link buttons with an optional title, message and footnote, and lays them
 * out in one MigLayout column the first time it is sized or measured. Setters only store values
 * and return the panel for chaining, so they take effect only if called before that first build,
 * which runs once. Clicks, Enter and Escape all end in the one ChoiceCallback: clicks pass through
 * a shared action listener, Enter reports each default-choice button, and Escape reports null.
 * Buttons are wired for clicks only if a listener is set at build time.
 */
package com.welneria.framework.gui.commandlink;

import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.KeyBindings2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * This class contains a list of option buttons with an optional title, message and footnote.
 */
public class OptionPanel extends JPanel implements com.welneria.framework.gui.selection.SelectionSource {
    /**
     * Set once build has run; later changes to the options, texts or listener no longer alter the
     * layout or the click wiring.
     */
    private boolean built;
    private List options;
    private String title;
    private String message;
    private String footnote;

    /**
     * Package-visible for the listeners in this package; when null, clicks are not wired and Enter
     * and Escape do nothing.
     */
    ChoiceCallback listener;
    /**
     * Set by the click listener to the last clicked button; Enter and Escape leave it unchanged.
     */
    CommandLinkButton selected;
    /**
     * True while the preferred size is computed, so a nested minimum or preferred size request
     * returns the current size instead of measuring again.
     */
    private boolean measuring;

    /**
     * @param options              the options
     */
    public OptionPanel(List options) {
        // The list is kept as given, and each element must be a CommandLinkButton, since build
        // casts it.
        this.options = options;
        // Enter reports the default options
        KeyBindings2.bindListener(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this, this, new ApplyListener(this),
        		KeyEvent.VK_ENTER, 0);
        // Escape reports that no option was chosen
        KeyBindings2.bindListener(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this, this, new ClearListener(this),
                KeyEvent.VK_ESCAPE, 0);
    }

    /** @return the options */
    public List getOptions() {
        return options;
    }

    /** @return the selected button */
    public CommandLinkButton getSelected() {
        return selected;
    }

    /** @param title sets the title */
    public OptionPanel setTitle(String title) {
        this.title = title;
        return this;
    }

    /** @return the title */
    public String getTitle() {
        return title;
    }

    /** @param footnote sets the footnote */
    public OptionPanel setFooter(String footnote) {
        this.footnote = footnote;
        return this;
    }

    /** @return the footer */
    public String getFooter() {
        return footnote;
    }

    /** @param listener the listener that will be notified on a choice */
    public OptionPanel setListener(ChoiceCallback listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Building here as well as in the size getters means the components exist before the first
     * bounds are applied, whichever call comes first.
     */
    @Override public void reshape(int x, int y, int w, int h) {
        build();
        super.reshape(x, y, w, h);
    }

    @Override
    public void setSelectionListener(com.welneria.framework.gui.selection.SelectionListener f) {
    	// Replaces any earlier callback and, like setListener, must run before the first build for
    	// clicks to be reported.
    	setListener(new ForwardingChoiceListener(this, f));
    }
    
    private void build() {
        if (built) {
            return;
        }

        // The buttons are only wired if a listener has been provided
        if (listener != null) {
            // One instance is shared by all buttons; it takes the clicked button from the event
            // source.
            SourceSelectionListener selectionListener = new SourceSelectionListener(this);
            for (Object opt : options) {
                CommandLinkButton option = (CommandLinkButton) opt;
                option.addActionListener(selectionListener);
            }
        }

        // The row constraints must follow the same order as the add calls below: title, message,
        // options, footnote.
        setLayout(new MigLayout("insets 10, wrap", "[grow]", createLayoutConstraints()));

        if (title != null) {
            add(CommandLinkButton.applyLabelStyle(new JLabel(title)));
        }

        if (message != null) {
            add(new DetailLabel(message));
        }

        for (Object opt : options) {
            CommandLinkButton option = (CommandLinkButton) opt;
            add(option, "growx");
        }

        if (footnote != null) {
            add(new DetailLabel(footnote));
        }
        setOpaque(true);
        setBackground(Color.white);
        built = true;
    }

    /**
     * Example: with a title and a message, no footnote and three options, the result is
     * "[][]para[]unrel[]unrel[]unrel", a paragraph gap after the header rows and an unrelated gap
     * after each option. The para gap is added only if there is a header row.
     */
    private String createLayoutConstraints() {
        StringBuilder con = new StringBuilder();
        if (title != null) {
            con.append("[]");
        }
        if (message != null) {
            con.append("[]");
        }
        if (con.length() > 0) {
            con.append("para");
        }
        int count = options.size();
        // Runs exactly options.size() times, and an empty list adds no option rows.
        while (count-- > 0) {
            con.append("[]unrel");
        }
        if (footnote != null) {
            con.append("[]");
        }
        return con.toString();
    }

    @Override public Dimension getMinimumSize() {
        build();
        if (measuring) {
            return getSize();
        }
        return super.getMinimumSize();
    }

    @Override public Dimension getPreferredSize() {
        build();
        if (measuring) {
            return getSize();
        }
        // The finally block clears the flag even if the base computation throws, so later calls
        // measure normally.
        measuring = true;
        try {
            return super.getPreferredSize();
        } finally {
            measuring = false;
        }
    }

    @Override public Dimension getMaximumSize() {
        build();
        return super.getMaximumSize();
    }

    /**
     * Reports every default button in list order, so several defaults give several callbacks and
     * none gives no callback. With the dialog listener, each call overwrites the result, so the
     * last default wins.
     */
    final void notifySelected() {
        if (listener == null) {
            return;
        }
        for (Object opt : options) {
            CommandLinkButton option = (CommandLinkButton) opt;
            if (option.isDefaultChoice()) {
                listener.onChoice(option);
            }
        }
    }

    /**
     * Whether a null choice closes anything is up to the listener; the dialog listener ignores it
     * unless cancel is allowed.
     */
    final void notifyCleared() {
        if (listener == null) {
            return;
        }
        listener.onChoice(null);
    }

	public OptionPanel setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getMessage() {
		return message;
	}
	
}
