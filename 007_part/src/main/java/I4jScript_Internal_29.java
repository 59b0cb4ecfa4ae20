/*
 * Shows the form component only on Windows and hides it elsewhere; evaluate casts its three
 * arguments and hands them to eval, then returns null.
 */
import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JCheckBox;

public class I4jScript_Internal_29
extends Script {
    private void eval(Context ctx, FormComponent component, JCheckBox jcb) throws Exception {
        boolean doc = Util.isWindows();
        component.setVisible(doc);
    }

    protected Object evaluate(Object[] args) throws Exception {
        // The argument order must be context, component, check box; a wrong type in any slot
        // throws ClassCastException before eval runs.
        this.eval((Context)args[0], (FormComponent)args[1], (JCheckBox)args[2]);
        return null;
    }
}
