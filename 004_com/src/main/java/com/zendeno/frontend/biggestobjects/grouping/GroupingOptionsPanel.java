/*
 * Lets the user choose how the biggest-objects view is grouped, with one check box for class
 * loaders and one for classes. The framework base class drives the sequence: createComponents
 * builds the boxes, layoutComponents places each box next to its help text, and setOptions and
 * getOptions convert between GroupingOptions and the box states. Toggling either box notifies the
 * base class through its change listener.
 */
package com.zendeno.frontend.biggestobjects.grouping;

import com.welneria.framework.gui.OptionsPanelBase;
import com.welneria.framework.gui.TreeEditSupport;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

public class GroupingOptionsPanel extends OptionsPanelBase
{
    public static final String BIGGEST_OBJECTS_GROUPING = "biggestObjectsGrouping";
    public static final String CLASS_LOADERS_GROUPING = "classLoadersGrouping";
    public static final String CLASSES_GROUPING = "classesGrouping";

    private JCheckBox classLoaderCheckBox;
    private JCheckBox classCheckBox;

    public GroupingOptionsPanel()
    {
        init();
        setName( BIGGEST_OBJECTS_GROUPING );
    }

    protected GroupingOptions defaultOptions()
    {
        // The default is no grouping.
        return GroupingOptions.groupByNone;
    }

    @Override
    protected Class<GroupingOptions> getOptionsClass()
    {
        return GroupingOptions.class;
    }

    @Override
    protected String getOptionsKey()
    {
        return GroupingOptions.groupByBoth.toString();
    }

    protected GroupingOptions readOptions()
    {
        // The constructor takes class loader first, then class; applyOptions reads the same two
        // flags back, so reading then applying leaves both boxes unchanged.
        return new GroupingOptions( classLoaderCheckBox.isSelected(), classCheckBox.isSelected() );
    }

    protected void applyOptions( GroupingOptions options )
    {
        classLoaderCheckBox.setSelected( options.isGroupByClassLoader() );
        classCheckBox.setSelected( options.isGroupByClass() );
    }

    @Override
    protected void createComponents()
    {
        // Both boxes share one listener, so each toggle reports a change to the base class.
        ActionListener listener = getChangeListener();
        classLoaderCheckBox =
                new JCheckBox( FrontendMessages.getMessage( "group.by.class.loader.checkbox" ) );
        classLoaderCheckBox.setName( CLASS_LOADERS_GROUPING );
        classLoaderCheckBox.addActionListener( listener );
        
        classCheckBox = new JCheckBox( FrontendMessages.getMessage( "group.by.class.checkbox" ) );
        classCheckBox.setName( CLASSES_GROUPING );
        classCheckBox.addActionListener( listener );
    }

    @Override
    protected void layoutComponents( ContentPane contentPane )
    {
        // wrap without a count breaks after the two defined columns, so each row holds a check box
        // and then its help text, and the first column takes extra width.
        contentPane.setLayout( new MigLayout( "wrap", "[grow][]" ) );
        contentPane.registerComponent( classLoaderCheckBox );
        contentPane.registerComponent( classCheckBox );

        contentPane.add( classLoaderCheckBox );
        contentPane.add(
                new TreeEditSupport( FrontendMessages.getHtml(
                        "heapwalker.biggest.objects.class.loaders",
                        "At the top level, class loader nodes group the biggest objects. No class loader grouping is performed in the dominator tree."
                      + "<p>Note that the top-level class loaders nodes do not imply that there are dominant references to the child nodes, they just partition the set of biggest objects.</p>" ),
                        new JComponent[] { classLoaderCheckBox } ) );

        contentPane.add( classCheckBox );
        contentPane
                .add( new TreeEditSupport(
                        FrontendMessages
                                .getHtml(
                                        "heap.walker.biggest.objects.classes",
                                        "Both the biggest objects at the top level as well as all levels in the dominator tree are grouped and cumulated with respect to the class names. Only classes and no single objects are shown." ),
                        new JComponent[] { classCheckBox } ) );
    }

    @Override
    protected void setOptions( Object optionSet )
    {
        // The cast requires a GroupingOptions value; any other object throws ClassCastException.
        applyOptions( (GroupingOptions) optionSet );
    }

    @Override
    protected Object getOptions()
    {
        return readOptions();
    }

    @Override
    protected Object createDefaultOptions()
    {
        return defaultOptions();
    }
}
