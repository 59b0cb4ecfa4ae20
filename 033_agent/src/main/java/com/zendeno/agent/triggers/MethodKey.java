/*
 * Identifies a method by class name, method name and signature so it can serve as a HashMap key
 * for trigger lookup. Both constructors that take values turn a dotted class name into slash form,
 * for example "a.b.C" into "a/b/C", while update stores its values exactly as given. Because
 * update mutates the key, a key must not be updated while it sits in a map.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

public class MethodKey {
    private String className;
    private String methodName;
    private String signature;

    public MethodKey(ConfigElement configElement) {
        this.className = configElement.getString("className").replace('.', '/');
        this.methodName = configElement.getString("methodName");
        this.signature = configElement.getString("signature");
    }

    public MethodKey() {
    }

    public MethodKey(String string, String string2, String string3) {
        this.className = string.replace('.', '/');
        this.methodName = string2;
        this.signature = string3;
    }

    /**
     * Lets the registry reuse one key per thread for lookups; the class name must already be in
     * slash form to match stored keys.
     */
    public void update(String string, String string2, String string3) {
        this.className = string;
        this.methodName = string2;
        this.signature = string3;
    }

    /**
     * Only className is null-tolerant here; methodName and signature are dereferenced directly, so
     * they must be set.
     */
    public boolean equals(Object object) {
        MethodKey methodKey = (MethodKey)object;
        if (this.className != null ? !this.className.equals(methodKey.className) : methodKey.className != null) {
            return false;
        }
        if (!this.methodName.equals(methodKey.methodName)) {
            return false;
        }
        return this.signature.equals(methodKey.signature);
    }

    /**
     * Uses the same fields as equals, so equal keys land in the same hash bucket.
     */
    public int hashCode() {
        int n = this.className != null ? this.className.hashCode() : 0;
        n = 31 * n + this.methodName.hashCode();
        n = 31 * n + this.signature.hashCode();
        return n;
    }
}
