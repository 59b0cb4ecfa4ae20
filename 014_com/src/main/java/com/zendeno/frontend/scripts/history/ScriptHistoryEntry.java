/*
 * One history record: a script's code, the signature of the method it targets, and a timestamp. It
 * is built either from a live target, stamped with the current time, or read back from a
 * Preferences node. saveTo writes the same three keys. Equality ignores the time, so the same code
 * for the same method counts as a duplicate, which addEntry relies on to drop older copies.
 */
package com.zendeno.frontend.scripts.history;

import com.zendeno.classpath.MethodDescriptor2;

import java.util.prefs.Preferences;

public class ScriptHistoryEntry {
    public static final String SIGNATURE_KEY = "signature";
    public static final String CODE_KEY = "code";
    public static final String TIME_KEY = "time";

    private String signature;
    private String code;
    private long time;

    public ScriptHistoryEntry(MethodDescriptor2 target, String code) {
        this.code = code;
        this.signature  = target.getSignature();
        this.time = System.currentTimeMillis();
    }

    public ScriptHistoryEntry(Preferences prefs) {
        // Missing keys give empty strings and a time of now. An incomplete node therefore yields
        // an entry that fails isValid.
        this.signature = prefs.get(SIGNATURE_KEY, "");
        this.code = prefs.get(CODE_KEY, "");
        this.time = prefs.getLong(TIME_KEY, System.currentTimeMillis());
    }

    public String getSignature() {
        return signature;
    }

    public String getCode() {
        return code;
    }

    public void saveTo(Preferences prefs) {
        prefs.put(SIGNATURE_KEY, signature);
        prefs.put(CODE_KEY, code);
        prefs.putLong(TIME_KEY, time);
    }

    public boolean isValid() {
        // The signature needs a parenthesised part followed by at least one character, so "(I)V"
        // passes and "foo" fails. The code must also be non-empty.
        return signature.matches("\\(.*\\).+") && !this.code.isEmpty();
    }

    public long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        // The timestamp is left out of both equals and hashCode.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScriptHistoryEntry that = (ScriptHistoryEntry) o;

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
