/*
 * Redirects a start script selection to a same-named file in a bin folder next to it, when one
 * exists, after asking the user. The question goes to the text console when one is given and
 * otherwise to a wizard dialog. Returns the bin file on yes, null on no or on a cancelled console
 * prompt, and the selection unchanged when no such file exists.
 */
package com.zendeno.frontend.startscript;

import com.welneria.framework.gui.YesNo;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.console.ScriptResolver;

import java.io.File;

import javax.swing.JOptionPane;

class DomainBinScriptResolver implements ScriptResolver {
    final AppServerStartScript owner;

    DomainBinScriptResolver(AppServerStartScript script) {
        owner = script;
    }

    @Override
    public File resolve(File selection, Console console) {
        // For example, /dom/mydomain/startWebLogic.sh is checked against
        // /dom/mydomain/bin/startWebLogic.sh.
        File bin = new File(selection.getParentFile(), "bin" + File.separator + selection.getName());
        if (bin.exists()) {
            boolean chooseBinScript;
            if (console != null) {
                console.println();
                console.println("The actual start script in the bin directory of a domain has to be selected.");
                try {
                    chooseBinScript = console.askYesNo("Do you want to use that file instead?", true);
                } catch (UserCanceledException e) {
                    // A cancelled console prompt counts as declining, so null is returned.
                    chooseBinScript = false;
                }
            } else {
                chooseBinScript = FrontendUtil.askEnumOption(owner.getWizard(),
                        "<html>The actual start script in the <b>bin</b> directory of a domain has to be selected." +
                        "<br><br>Do you want to use that file instead?",
                        YesNo.YES, YesNo.YES, JOptionPane.QUESTION_MESSAGE).isYes();
            }
            return chooseBinScript ? bin : null;
        } else {
            return selection;
        }
    }
}
