package com.welneria.remote.type;

import java.util.HashMap;
import java.util.Map;

/**
 * Display texts of the remote connection types, looked up by key. An unknown key is shown as it
 * is.
 */
class RemoteStrings {
    private static final Map<String, String> TEXTS = new HashMap<>();

    static {
        TEXTS.put("remote.type.ssh.tunnel", "SSH tunnel");
        TEXTS.put("remote.type.direct", "Direct connection");
    }

    private RemoteStrings() {
    }

    static String get(String key) {
        String text = TEXTS.get(key);
        return text != null ? text : key;
    }
}
