// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import oracle.ide.view.ActiveViewEvent;
import oracle.ide.view.ActiveViewListener;
import oracle.ide.view.View;

/**
 * The IDE's main window; it knows the view that was active last.
 */
public class MainWindow extends JFrame {
    private final List<ActiveViewListener> listeners = new ArrayList<>();
    private View lastActiveView;

    public View getLastActiveView() {
        return lastActiveView;
    }

    public void setLastActiveView(View view) {
        lastActiveView = view;
        for (ActiveViewListener listener : new ArrayList<>(listeners)) {
            listener.activeViewChanged(new ActiveViewEvent(this, view));
        }
    }

    public void addActiveViewListener(ActiveViewListener listener) {
        listeners.add(listener);
    }

    public void removeActiveViewListener(ActiveViewListener listener) {
        listeners.remove(listener);
    }
}
