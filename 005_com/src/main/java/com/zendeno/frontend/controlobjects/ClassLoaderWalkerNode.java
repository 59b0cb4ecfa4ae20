/*
 * Asks the user which objects to select in the heap walker for a class loader row: either
 * everything that loader loaded, or the loader object itself. createSelection builds a two-option
 * command link panel, shows it over the parent component and maps the answer to a result.
 * Dismissing the dialog gives null, the instances option gives an ExportSource built with true,
 * and the class loader option falls back to the selection inherited from ControlObjectsView.
 */
package com.zendeno.frontend.controlobjects;

import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkPanel;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.views.heapwalker.SelectionResult;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.Arrays;

public class ClassLoaderWalkerNode extends ControlObjectsView {

    /**
     * These constants are stored as the links' values and Dialogs.showChoice hands one back, so
     * createSelection can compare the answer with == as enum constants are singletons.
     */
    private static enum ClassLoaderChoice {
        INSTANCES,
        CLASSLOADER;
    }

    public ClassLoaderWalkerNode( GcTabContainer context ) {
        super( context );
    }

    @Override
    public SelectionResult createSelection() {
        // The first link is preselected, so showing instances is the default answer; each
        // description is a localized HTML text joined with a tip formatted by Dialogs.formatTip.
        CommandLinkPanel panel = new CommandLinkPanel( Arrays.asList(
                new CommandLink( "Show loaded instances" )
                        .setDescription(
                                ProbeMessages.html( "class.loader.heap.walker.show.instances",
                                        "All instances loaded by the class loader will be shown. This includes the <tt>java.lang.Class</tt> objects as well.<br/><br/>")
                                        + Dialogs.formatTip( ProbeMessages.html( "class.loader.heap.walker.show.instances.tip",
                                        "Select this option to investigate why the class loader has not been garbage collected." )) )
                        .setValue( ClassLoaderChoice.INSTANCES )
                        .setPreselected( true ),
                new CommandLink( "Show class loader" )
                        .setDescription(
                                ProbeMessages.html( "class.loader.heap.walker.show.classloader",
                                        "The selected class loader will be shown." ) +
                                        Dialogs.formatTip( ProbeMessages.html( "class.loader.heap.walker.show.classloader.tip",
                                        "Select this option to investigate where the class loader has been created." )))
                        .setValue( ClassLoaderChoice.CLASSLOADER )))
                .setTitle( ProbeMessages.getString( "class.loader.heap.walker.show" ))
                .setDescription( ProbeMessages.html( "class.loader.heap.walker.show",
                        "Please choose which objects should be selected in the heap walker." ));

        // A null answer means no option was confirmed; createSelection then returns null and no
        // selection is made.
        Object choice = Dialogs.showChoice( getParent(), panel, true );
        if( choice == null ) {
            return null;
        }

        if( choice == ClassLoaderChoice.INSTANCES ) {
            return new ExportSource( true );
        }

        // Only CLASSLOADER reaches this line, and it keeps the inherited selection unchanged.
        return super.createSelection();
    }

}
