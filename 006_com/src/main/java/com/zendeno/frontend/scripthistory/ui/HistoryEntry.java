/*
 * One saved version of a script, made of its signature, its code and a creation time in epoch
 * milliseconds. An entry round-trips through a Preferences node using the three keys. Equality
 * ignores the time, so the same code for the same signature counts as one entry.
 */
package com.zendeno.frontend.scripthistory.ui;

import com.zendeno.script.ScriptMethod;

import java.util.prefs.Preferences;

public class HistoryEntry
{
    public static final String SIGNATURE_KEY = "signature";
    public static final String CODE_KEY = "code";
    public static final String TIME_KEY = "time";

    private String signature;
    private String code;
    private long time;

    public HistoryEntry(ScriptMethod method, String code)
    {
        this.code = code;
        this.signature = method.getSignature();
        // The time is stamped at creation, and HistoryNode sorts and labels entries by it.
        this.time = System.currentTimeMillis();
    }

    public HistoryEntry(Preferences prefs)
    {
        this.signature = prefs.get(SIGNATURE_KEY, "");
        this.code = prefs.get(CODE_KEY, "");
        // Missing keys give empty strings, and a missing time counts as now.
        this.time = prefs.getLong(TIME_KEY, System.currentTimeMillis());
    }

    public String getSignature()
    {
        return signature;
    }

    public String getCode()
    {
        return code;
    }

    public void save(Preferences prefs)
    {
        prefs.put(SIGNATURE_KEY, signature);
        prefs.put(CODE_KEY, code);
        prefs.putLong(TIME_KEY, time);
    }

    public boolean isValid()
    {
        // Requires a parenthesized part followed by at least one more character, so "(int)run"
        // passes and "run()" fails, and also requires non-empty code.
        return signature.matches("\\(.*\\).+") && !code.isEmpty();
    }

    public long getTime()
    {
        return time;
    }

    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HistoryEntry that = (HistoryEntry) o;

        if (!code.equals(that.code)) return false;
        if (!signature.equals(that.signature)) return false;

        return true;
    }

    /**
     * Hashes the same two fields that equals compares, leaving out the time.
     */
    public int hashCode()
    {
        int result = signature.hashCode();
        result = 31 * result + code.hashCode();
        return result;
    }
}
