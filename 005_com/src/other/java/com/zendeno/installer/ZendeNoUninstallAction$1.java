/*
 * Remote callable that removes the integration records kept under the system preferences root for
 * the given install directory. uninstall runs it through runElevated.
 */
package com.zendeno.installer;

import com.install4j.api.context.RemoteCallable;

import java.io.Serializable;
import java.util.prefs.Preferences;

class ZendeNoUninstallAction$1
        implements RemoteCallable {
    final String val$installDirectory;
    final ZendeNoUninstallAction this$0;

    ZendeNoUninstallAction$1(ZendeNoUninstallAction jprofileruninstallaction, String str) {
        this.this$0 = jprofileruninstallaction;
        val$installDirectory = str;
    }

    public Serializable execute() {
        ZendeNoUninstallAction.removeIntegrations(val$installDirectory, Preferences.systemRoot());
        return null;
    }
}
