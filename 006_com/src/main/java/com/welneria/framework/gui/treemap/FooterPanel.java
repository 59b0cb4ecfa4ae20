package com.welneria.framework.gui.treemap;

import com.welneria.framework.gui.treemap.footer.FooterContext;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * A line below a tree map that is updated whenever the tree map changes. Subclasses add their
 * components in {@link #buildComponents()} and update them in {@link #stateChanged(ChangeEvent)}.
 */
public class FooterPanel extends JPanel implements ChangeListener {
    private final FooterContext owner;
    private final String unit;

    /**
     * @param owner the tree map context the footer follows
     * @param unit the unit the footer's values are given in
     */
    public FooterPanel(FooterContext owner, String unit) {
        this.owner = owner;
        this.unit = unit;
        setLayout(new MigLayout("insets 2 4 2 4", getLayoutConstraints()));
        buildComponents();
        owner.addChangeListener(this);
    }

    public FooterContext getOwner() {
        return owner;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * MigLayout column constraints of the footer.
     */
    protected String getLayoutConstraints() {
        return "[]";
    }

    protected void buildComponents() {
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        revalidate();
        repaint();
    }

    /**
     * Writes the footer's content into an HTML report; the base writes nothing.
     */
    public void writeReport(PrintWriter out, File images) {
    }
}
