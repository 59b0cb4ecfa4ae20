// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.view;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.Context;

/**
 * A view of the IDE (navigator, editor, ...) with the context of its selection.
 */
public class View {
    private final List<ViewSelectionListener> listeners = new ArrayList<>();
    private Context context;

    public View(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Changes the selection's context and tells the selection listeners.
     */
    public void setContext(Context context) {
        this.context = context;
        for (ViewSelectionListener listener : new ArrayList<>(listeners)) {
            listener.viewSelectionChanged(new ViewSelectionEvent(this));
        }
    }

    public void addViewSelectionListener(ViewSelectionListener listener) {
        listeners.add(listener);
    }

    public void removeViewSelectionListener(ViewSelectionListener listener) {
        listeners.remove(listener);
    }
}
