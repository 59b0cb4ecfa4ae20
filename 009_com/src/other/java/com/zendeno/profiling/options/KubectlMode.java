/*
 * Two options, keyed "local" and "remote". getKey returns the key for the persistence framework,
 * and toString returns the bundle label.
 */
package com.zendeno.profiling.options;

import com.welneria.framework.config.PersistentEnum;
import com.zendeno.backend.MessageBundle;

public enum KubectlMode implements PersistentEnum {

    KUBECTL_LOCAL(MessageBundle.getMessage("kubectl.local.radio"), "local"),
    KUBECTL_REMOTE(MessageBundle.getMessage("kubectl.remote.radio"), "remote");

    private final String label, value;

    private KubectlMode(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String getKey() {
        return value;
    }

    @Override
    public KubectlMode[] getValues() {
        return values();
    }

    @Override
    public String toString() {
        return label;
    }

}
