/*
 * Base for titled option panels. The two-argument constructor calls initialize, which stores the
 * window and title and then runs initFields, initControls, initLayout, initListeners and
 * initDefaults, in that order. Subclasses fill in those hooks, and applyBorder wraps a component
 * in a titled border built from getBorderTitle.
 */
package com.zendeno.frontend.tables;

import com.zendeno.frontend.FrontendWindow;
import com.zendeno.frontend.view.AbstractDetailView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public abstract class OptionPanel extends AbstractDetailView implements ActionListener
{
    /**
     * Both widths are measured once, at class load, from default Swing controls.
     */
    protected final static int CHECKBOX_WIDTH = new JCheckBox().getPreferredSize().width;
    protected final static int RADIO_WIDTH = new JRadioButton().getPreferredSize().width;

    private FrontendWindow frontendRef;
    private String title;

    /**
     * This constructor skips initialize, so a subclass using it must call initialize itself, or
     * getFrontend and getTitle return null.
     */
    public OptionPanel(FrontendWindow frontend)
    {
        super(frontend);
    }

    public OptionPanel(FrontendWindow frontend, String title)
    {
        this(frontend);
        initialize(frontend, title);
    }

    protected abstract String getBorderTitle();

    /**
     * When reached from the constructor, these hooks run before the subclass's own field
     * initializers and constructor body, so the hooks cannot rely on subclass fields having their
     * initial values yet.
     */
    protected void initialize(FrontendWindow frontend, String title)
    {
        this.frontendRef = frontend;
        this.title = title;

        initFields();
        initControls();
        initLayout();
        initListeners();
        initDefaults();
    }

    public void actionPerformed(ActionEvent e)
    {
    }

    protected String getTitle()
    {
        return title;
    }

    protected void initFields()
    {
    }

    protected void initControls()
    {
    }

    protected void initListeners()
    {
    }

    protected void initDefaults()
    {
    }

    protected void applyBorder(JComponent component)
    {
        // When hasBorder is false the component's border is left unchanged.
        if (hasBorder())
        {
            TitledBorder title = BorderFactory.createTitledBorder(getBorderTitle());
            Border border = BorderFactory.createEmptyBorder(3, 3, 3, 3);
            // The titled border is outside and a 3-pixel empty padding inside, keeping content
            // clear of the title line.
            component.setBorder(BorderFactory.createCompoundBorder(title, border));
        }
    }

    protected boolean hasBorder()
    {
        return true;
    }

    protected FrontendWindow getFrontend()
    {
        return frontendRef;
    }
}
