package layout.force;

import java.util.EventListener;

/**
 * Callback that receives a LayoutEvent when a layout change is reported to it.
 */
public interface LayoutListener extends EventListener {
   void layoutChanged(LayoutEvent event);
}
