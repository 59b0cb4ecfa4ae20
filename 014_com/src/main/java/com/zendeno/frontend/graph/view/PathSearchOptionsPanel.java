/*
 * An options panel for searching a path between two selected objects. It offers three
 * search-direction check boxes and a path filter options panel, and reads them through boolean
 * getters. initComponents creates the controls with forward and reverse directions on and
 * undirected off. createContent then stacks the direction panel above the filter panel, so the
 * getters work only once initComponents has run. Whenever the panel is shown or hidden, it
 * refreshes the filter labels and the owning search before the base class handles the change.
 */
package com.zendeno.frontend.graph.view;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.MigPanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views.common.options.OptionsPanelBase;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.references.pathtogc.PathFilterOptionsPanel;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PathSearchOptionsPanel extends OptionsPanelBase
{
    /**
     * Returned as the default width.
     */
    private static final int NOT_SET = -1;
    private static final int MIN_HEIGHT = -400;
    private HeapWalkerView owner;
    private JCheckBox forwardPathBox;
    private JCheckBox reversePathBox;
    private JCheckBox undirectedPathBox;
    private PathFilterOptionsPanel optionsPanel;

    public PathSearchOptionsPanel( HeapWalkerView owner )
    {
        // The frame is cast to SessionFrame twice, once for the base class and once for initPanel;
        // a frame of any other type throws ClassCastException.
        super( (SessionFrame) owner.getFrame() );
        // initComponents passes owner to the filter panel, so owner has to be assigned before the
        // components are built.
        this.owner = owner;
        initPanel( (SessionFrame) owner.getFrame(), "Path Search Options" );
    }

    public boolean isForwardPathSelected()
    {
        return forwardPathBox.isSelected();
    }

    public boolean isReversePathSelected()
    {
        return reversePathBox.isSelected();
    }

    public boolean isUndirectedPathSelected()
    {
        return undirectedPathBox.isSelected();
    }

    /**
     * The first option is the filter panel's stop-at-classes setting.
     */
    public boolean isFirstOptionSelected()
    {
        return optionsPanel.isStopAtClasses();
    }

    /**
     * The second option is the filter panel's follow-weak setting.
     */
    public boolean isSecondOptionSelected()
    {
        return optionsPanel.isFollowWeak();
    }

    @Override
    protected int getDefaultWidth()
    {
        return NOT_SET;
    }

    @Override
    protected int getMinHeight()
    {
        return MIN_HEIGHT;
    }
    @Override
    protected void initComponents()
    {
        // The base components are created first; the check boxes start as forward and reverse
        // selected and undirected cleared.
        super.initComponents();
        forwardPathBox = new JCheckBox( "Search for directed path from first to second object", true );
        reversePathBox = new JCheckBox( "Search for directed path from second to first object", true );
        undirectedPathBox = new JCheckBox( "Search for undirected path", false );
        optionsPanel = new PathFilterOptionsPanel( owner, false );
        SwingLafUtils.withName( optionsPanel, "Options" );
    }

    @Override
    protected JComponent createContent()
    {
        // One column with wrap, so each added component gets its own row; grow and fill stretch it
        // to the full width.
        JPanel content = new MigPanel( new MigLayout( "insets 0, wrap", "[grow, fill]" ) );
        content.add( createDirectionPanel() );
        content.add( optionsPanel );
        return content;
    }

    private JPanel createDirectionPanel()
    {
        JPanel panel = SwingLafUtils.createTitledPanel( "Search Directions" );
        // The direction boxes stack vertically in a single growing column.
        panel.setLayout( new MigLayout( "insets 0, wrap", "[grow]" ) );
        panel.add( forwardPathBox );
        panel.add( reversePathBox );
        // The undirected box gets a row with a description text; the text contains HTML markup
        // (<b>, <p>).
        ComponentFactory.addRow( undirectedPathBox, panel, "Find any kind of connection between the two selected " +
                        "objects <b>even if the direction of the path changes in between</b>. This works well for objects " +
                        "that are closely related, for example objects that have a common holder that references them " +
                        "both through a low number of outgoing references.<p> If the two objects are not closely " +
                        "related, a found path will likely involve class objects and stack frames and may be of little" +
                        " practical use. That is why this option is not selected by default.<" +
                        "/p> " );
        return panel;
    }

    @Override
    protected String getHelpTopic()
    {
        // Returns null as the help topic.
        return null;
    }

    @Override
    protected boolean shouldShowFooter()
    {
        // Returns false so the base class shows no footer.
        return false;
    }

    @Override
    public void onVisibilityChanged( boolean visible )
    {
        // Runs for both showing and hiding: the labels are updated and the search is refreshed
        // before the base class handles the change.
        optionsPanel.updateLabels();
        getSearchOwner().refreshSearch();
        super.onVisibilityChanged( visible );
    }
}
