/*
 * Makes the form component visible on Windows and invisible on other platforms; evaluate unpacks
 * the argument array into eval and returns null.
 */
import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JCheckBox;

public class I4jScript_Internal_30
extends Script {
    private void eval(Context ctx, FormComponent component, JCheckBox jcb) throws Exception {
        boolean doc = Util.isWindows();
        // Visibility is set from the platform check whenever this runs, so on Windows it also
        // re-shows a component hidden earlier.
        component.setVisible(doc);
    }

    protected Object evaluate(Object[] args) throws Exception {
        this.eval((Context)args[0], (FormComponent)args[1], (JCheckBox)args[2]);
        return null;
    }
}
