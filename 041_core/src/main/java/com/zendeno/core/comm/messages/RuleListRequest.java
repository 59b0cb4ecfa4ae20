/*
 * Coded request that sends a list of class filter rules and a recursive flag after CodedRequest's
 * own fields, marked by a fixed type byte. Getters expose the rule list and the flag.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.model.ClassFilterRule;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.List;

public class RuleListRequest extends CodedRequest {

    private static final int RULE_TYPE = 3;

    private List<ClassFilterRule> rules;
    private boolean recursive;

    public RuleListRequest(int id, List<ClassFilterRule> rules, boolean recursive) {
        super(id);
        this.rules = rules;
        this.recursive = recursive;
    }

    @Override
    public void readFrom(CommandReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(CommandWriter out) throws IOException {
        super.writeTo(out);
        // The type byte comes before the recursive flag and the short rule count.
        out.writeByte(RULE_TYPE);
        out.writeBoolean(this.recursive);
        // A null list is sent as a count of 0, the same as an empty list.
        if (this.rules == null) {
            out.writeShort(0);
        } else {
            out.writeShort(this.rules.size());
            for (ClassFilterRule cfs : this.rules) {
                cfs.writeTo(out);
            }
        }
    }

    public List<ClassFilterRule> getRules() {
        return rules;
    }

    public boolean isRecursive() {
        return recursive;
    }
}
