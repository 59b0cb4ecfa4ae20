/*
 * Holds two longs and five booleans, all set once in the constructor. There are no setters, so the
 * values do not change after construction. Each getter returns its constructor argument unchanged.
 * Callers that need these settings must read them through the getters, since the class has no wire
 * form.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

/**
 * Both read and write throw, so instances of this class only carry the seven values in memory.
 */
public class SettingsMessage implements CommandArgs {

    private long first;
    private long second;
    private boolean flagA;
    private boolean flagB;
    private boolean flagC;
    private boolean flagD;
    private boolean flagE;

    /**
     * The arguments map one to one onto the getters, so getFirst returns first, isFlagA returns
     * flagA, and so on.
     */
    public SettingsMessage(long first, long second, boolean flagA, boolean flagB,
            boolean flagC, boolean flagD, boolean flagE) {
        this.first = first;
        this.second = second;
        this.flagA = flagA;
        this.flagB = flagB;
        this.flagC = flagC;
        this.flagD = flagD;
        this.flagE = flagE;
    }

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(CommandWriter dataOutput) throws IOException {
        throw new UnsupportedOperationException();
    }

    public long getFirst() {
        return first;
    }

    public long getSecond() {
        return second;
    }

    public boolean isFlagA() {
        return flagA;
    }

    public boolean isFlagB() {
        return flagB;
    }

    public boolean isFlagC() {
        return flagC;
    }

    public boolean isFlagD() {
        return flagD;
    }

    public boolean isFlagE() {
        return flagE;
    }
    
}
