/*
 * Asks the user in a command link dialog which objects to select in the heap walker for a class
 * loader: the instances it loaded, including Class objects, or the loader itself. The instances
 * link is the default and yields an ObjectSelection built with true. The loader link falls back to
 * the inherited selection, and dismissing the dialog yields null.
 */
package com.zendeno.frontend.controlobject.table;

import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkConfig;
import com.zendeno.frontend.views.heapwalker.HeapWalkerSelection;
import com.zendeno.frontend.views.probes.ProbeViewContext;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.Dialogs;

import java.util.Arrays;

public class ClassLoaderHeapWalker extends ControlObjectHeapWalker {

  /**
   * Attached to each link as its user object, so the dialog result can be matched to a choice.
   */
  private enum ClassLoaderChoice {
    INSTANCES, CLASSLOADER
  }

  public ClassLoaderHeapWalker(ProbeViewContext view) {
    super(view);
  }

  @Override
  public HeapWalkerSelection getHeapWalkerSelection() {
    CommandLinkConfig config = new CommandLinkConfig(Arrays.asList(
        new CommandLink("Show loaded instances")
            .setDescription(ProbeMessages.text("class.loader.heap.walker.show.instances", "All instances loaded by the class loader will be shown. This includes the <tt>" + Class.class.getName() + "</tt> objects as well.<br/><br/>") +
                Dialogs.formatTip(ProbeMessages.text("class.loader.heap.walker.show.instances.tip", "Select this option to investigate why the class loader has not been garbage collected."))).setUserObject(ClassLoaderChoice.INSTANCES).setDefault(true),
        new CommandLink("Show class loader")
            .setDescription(ProbeMessages.text("class.loader.heap.walker.show.classloader", "The selected class loader will be shown.") + Dialogs.formatTip(ProbeMessages.text("class.loader.heap.walker.show.classloader.tip","Select this option to investigate where the class loader has been created.")))
            .setUserObject(ClassLoaderChoice.CLASSLOADER)
    ))
        .setTitle(ProbeMessages.getString("class.loader.heap.walker.show"))
        .setMessage(ProbeMessages.text("class.loader.heap.walker.show", "Please choose which objects should be selected in the heap walker."));
    Object selectedChoice = Dialogs.showCommandLinkDialog(getParent(), config, true);
    // Null means no link was picked, and the null is returned to the caller as well.
    if (selectedChoice == null) {
      return null;
    }
    // Enum constants are single instances, so an identity check matches the user object set on the
    // link.
    if (selectedChoice == ClassLoaderChoice.INSTANCES) {
      return new ControlObjectHeapWalker.ObjectSelection(true);
    }
    else {
      return super.getHeapWalkerSelection();
    }
  }

}
