/*
 * Control objects view whose heap walker action first asks the user, in a command link dialog,
 * which objects to select in the heap walker. Choosing the instances link returns an
 * instances-only HeapWalkerOption. Choosing the class loader link falls back to the parent's
 * result, which is a HeapWalkerOption(false) for heap walker control objects and null otherwise. A
 * null selection ends the action with null.
 */
package com.zendeno.frontend.controlobjects;

import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkGroup;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.views.heapwalker.ActionResult;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probeview.ProbeViewContainer;

import java.util.Arrays;

public class ControlObjectsHeapWalkerView extends ControlObjectsView
{
  public ControlObjectsHeapWalkerView(ProbeViewContainer viewContainer)
  {
    super(viewContainer);
  }

  /**
   * The constants are attached to the dialog links as values and compared by identity against the
   * value the dialog returns.
   */
  private enum ShowOption
  {
    INSTANCES, CLASSLOADER
  }

  @Override
  public ActionResult getActionResult()
  {
    // The instances link is marked as the default choice.
    CommandLinkGroup commandLink = new CommandLinkGroup(Arrays.asList(
        new CommandLink("Show loaded instances")
            .setDescription(ProbeMessages.text("class.loader.heap.walker.show.instances",
                "All instances loaded by the class loader will be shown. This includes the <tt>java.lang.Class</tt> objects as well.<br/><br/>") +
                Dialogs.formatHint(ProbeMessages.text("class.loader.heap.walker.show.instances.tip",
                    "Select this option to investigate why the class loader has not been garbage collected.")))
            .setValue(ShowOption.INSTANCES)
            .setDefault(true),
        new CommandLink("Show class loader")
            .setDescription(ProbeMessages.text("class.loader.heap.walker.show.classloader", "The selected class loader will be shown.") +
                Dialogs.formatHint(ProbeMessages.text("class.loader.heap.walker.show.classloader.tip",
                    "Select this option to investigate where the class loader has been created.")))
            .setValue(ShowOption.CLASSLOADER))
    ).setTitle(ProbeMessages.getString("class.loader.heap.walker.show"))
        .setMessage(ProbeMessages.text("class.loader.heap.walker.show",
            "Please choose which objects should be selected in the heap walker."));
    Object selectedItem = Dialogs.showCommandLinks(getParent(), commandLink, true);
    if (selectedItem == null)
      return null;

    // Any non-null value other than INSTANCES, which here is CLASSLOADER, takes the parent path.
    if (selectedItem == ShowOption.INSTANCES)
      return new HeapWalkerOption(true);
    else
      return super.getActionResult();
  }

}
