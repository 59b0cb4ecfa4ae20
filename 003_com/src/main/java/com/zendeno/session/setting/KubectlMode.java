/*
 * Offers two kubectl modes, local and remote, stored in configuration as "local" and "remote".
 * toString shows a localized label, and getEnumValues hands all constants to the option framework
 * through getAll.
 */
package com.zendeno.session.setting;

import com.welneria.framework.options.ConfigEnum;
import com.zendeno.backend.MessageBundle;

public enum KubectlMode implements ConfigEnum {
    KUBECTL_LOCAL(MessageBundle.getMessage("kubectl.local.radio"), "local"),
    KUBECTL_REMOTE(MessageBundle.getMessage("kubectl.remote.radio"), "remote"),
    ;

    private final String label;
    private final String value;

    KubectlMode(String label, String value) {
        this.label = label;
        this.value = value;
    }


    @Override
    public String getConfigValue() {
        return value;
    }

    public KubectlMode[] getAll() {
        return KubectlMode.values();
    }

    @Override
    public String toString() {
        return this.label;
    }

    @Override
    public Enum[] getEnumValues() {
        return getAll();
    }
}
