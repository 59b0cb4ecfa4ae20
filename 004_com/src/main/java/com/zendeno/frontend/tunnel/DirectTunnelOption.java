/*
 * Tunnel option that is off by default and uses an AttachModePanel for its settings; isDirect
 * reports back the flag given to the constructor.
 */
package com.zendeno.frontend.tunnel;

import com.welneria.remote.ui.RemoteMessages;
import com.welneria.remote.ui.TunnelOption;
import com.welneria.remote.ui.TunnelOptionPanel;

public class DirectTunnelOption extends TunnelOption {
    private boolean direct;

    public DirectTunnelOption(boolean direct) {
        this.direct = direct;
        // init is called only after the flag is assigned.
        this.init();
    }

    @Override
    public boolean isDirect() {
        return this.direct;
    }

    @Override
    public TunnelOptionPanel createPanel() {
        return new AttachModePanel();
    }

    @Override
    protected boolean isEnabledByDefault() {
        return false;
    }

    @Override
    public String getHeaderLabel() {
        return RemoteMessages.getMessage("direct.tunnel.header.label");
    }
}
