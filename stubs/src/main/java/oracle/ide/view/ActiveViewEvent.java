// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.view;

import java.util.EventObject;

public class ActiveViewEvent extends EventObject {
    private final View view;

    public ActiveViewEvent(Object source, View view) {
        super(source);
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
