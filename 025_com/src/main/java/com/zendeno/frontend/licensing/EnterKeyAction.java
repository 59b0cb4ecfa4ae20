/*
 * Plugs this application's license message handler into the framework's key-entry action, and on
 * an evaluation reset saves the configuration asynchronously.
 */
package com.zendeno.frontend.licensing;

import com.welneria.framework.license.AbstractEnterKeyAction;
import com.welneria.framework.license.AbstractLicenseHandler;
import com.zendeno.config.ConfigManager;

public class EnterKeyAction extends AbstractEnterKeyAction {
    
    @Override
    protected AbstractLicenseHandler createNagDialog() {
        return new LicenseMessageHandler(this);
    }

    @Override
    protected void resetEvaluation() {
        ConfigManager.getInstance().saveAsync();
    }

}
