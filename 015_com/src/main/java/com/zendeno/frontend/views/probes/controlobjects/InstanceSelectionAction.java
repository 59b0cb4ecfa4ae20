/*
 * Lets the user choose what the heap walker should select for a class-loader control object. A
 * command-link dialog offers loaded instances, the default, or the class loader itself. Cancelling
 * returns null, choosing instances returns an instance selection provider, and choosing the class
 * loader falls back to the inherited behaviour.
 */
package com.zendeno.frontend.views.probes.controlobjects;

import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinks;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.aggregation.SelectionProvider;
import com.zendeno.frontend.views.probes.ViewContext;

import java.util.Arrays;

public class InstanceSelectionAction extends ControlObjectView
{
    /**
     * The values carried by the two command links, used to tell the user's choice apart.
     */
    private enum SelectionType
    {
        INSTANCES,
        CLASSLOADER
    }

    public InstanceSelectionAction(ViewContext context)
    {
        super(context);
    }

    @Override
    public SelectionProvider selectType()
    {
        CommandLinks links = new CommandLinks(
                Arrays.asList(
                        new CommandLink("Show loaded instances")
                                .withDescription("All instances loaded by the class loader will be shown. This includes the <tt>java.lang.Class</tt> objects as well.<br><br>" + DialogUtil.formatHint("Select this option to investigate why the class loader has not been garbage collected."))
                                .withValue(SelectionType.INSTANCES)
                                .withDefault(true),
                        new CommandLink("Show class loader")
                                .withDescription("The selected class loader will be shown.<br><br>" + DialogUtil.formatHint("Select this option to investigate where the class loader has been created."))
                                .withValue(SelectionType.CLASSLOADER)
                ))
                .withTitle("Heap Walker Selection Type")
                .withMessage("Please choose which objects should be selected in the heap walker.");

        // The result is either null or one of the SelectionType values attached to the links.
        Object selection = DialogUtil.showChoice(getParent(), links, true);
        if (selection == null) {
            // A null result, from a cancelled dialog, is passed on as null so that no selection is
            // made.
            return null;
        }
        else if (selection == SelectionType.INSTANCES) {
            // The instances choice builds the provider with true.
            return new ControlObjectView.InstanceSelectionProvider(true);
        }
        else {
            // Any other result, that is CLASSLOADER, uses the superclass's selection.
            return super.selectType();
        }
    }
}
