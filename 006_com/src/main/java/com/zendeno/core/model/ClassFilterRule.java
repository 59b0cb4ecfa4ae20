package com.zendeno.core.model;

import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

/**
 * A rule of a class filter: a class name pattern and whether matching classes are included or
 * excluded.
 */
public class ClassFilterRule {

    private final String pattern;
    private final boolean exclude;

    public ClassFilterRule(String pattern, boolean exclude) {
        this.pattern = pattern;
        this.exclude = exclude;
    }

    /**
     * Wire order: the pattern, then the exclude flag.
     */
    public void writeTo(CommandWriter out) throws IOException {
        out.writeUTF(pattern);
        out.writeBoolean(exclude);
    }
}
