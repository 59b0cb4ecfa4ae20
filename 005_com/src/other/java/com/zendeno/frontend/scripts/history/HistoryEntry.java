/*
 * Holds one saved script: the signature it belongs to, its code and the time it was recorded. It
 * writes itself to, or reads itself from, a Preferences node under the three key names.
 */
package com.zendeno.frontend.scripts.history;

import com.zendeno.classpath.ScriptMethod;

import java.util.prefs.Preferences;

public class HistoryEntry {
    public static final String signatureKey = "signature";
    public static final String codeKey = "code";
    public static final String timeKey = "time";

    private String signature;
    private String code;
    private long time;

    public HistoryEntry(ScriptMethod method, String code) {
        this.code = code;
        this.signature = method.getSignature();
        time = System.currentTimeMillis();
    }

    public HistoryEntry(Preferences preferences) {
        // Missing keys fall back to empty strings and the current time, so a partly stored node
        // still loads but fails isValid.
        signature = preferences.get(signatureKey, "");
        code = preferences.get(codeKey, "");
        time = preferences.getLong(timeKey, System.currentTimeMillis());
    }

    public String getSignature() {
        return signature;
    }

    public String getCode() {
        return code;
    }

    public void saveTo(Preferences subPrefs) {
        subPrefs.put(signatureKey, signature);
        subPrefs.put(codeKey, code);
        subPrefs.putLong(timeKey, time);
    }

    public boolean isValid() {
        // The signature must be a parenthesised part followed by at least one character, so
        // "(int)void" passes and "()" fails; the code must be non-empty.
        return signature.matches("\\(.*\\).+") && !code.isEmpty();
    }

    public long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HistoryEntry that = (HistoryEntry) o;

        if (!code.equals(that.code)) return false;
        if (!signature.equals(that.signature)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = signature.hashCode();
        result = 31 * result + code.hashCode();
        return result;
    }
}
