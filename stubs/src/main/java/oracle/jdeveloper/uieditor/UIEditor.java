// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.jdeveloper.uieditor;

import oracle.ide.Context;
import oracle.ide.view.View;

/**
 * The visual editor for Swing and AWT forms.
 */
public class UIEditor extends View {

    public UIEditor(Context context) {
        super(context);
    }
}
