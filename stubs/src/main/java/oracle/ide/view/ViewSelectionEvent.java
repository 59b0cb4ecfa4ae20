// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.view;

import java.util.EventObject;

public class ViewSelectionEvent extends EventObject {

    public ViewSelectionEvent(View source) {
        super(source);
    }
}
