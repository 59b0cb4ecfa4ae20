package com.zendeno.core.comm.commands;

import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.heap.ArrayClassInfo;
import com.zendeno.core.heap.ReferenceList;

import java.io.IOException;
import java.util.List;

/**
 * Shared body of the object-scoped requests with a class filter: subclasses append their own
 * fields after super.write. Only sent, never read.
 */
public class ProfileRequest extends Command {

    private boolean primary;
    private GroupingLevel grouping;
    private ObjectLiveness liveness;
    private ReferenceList node;
    private List<ReferenceList.NodeData> args;
    private boolean invert;
    private ClassFilter filter;

    public ProfileRequest(boolean primary, GroupingLevel grouping, ObjectLiveness liveness, ReferenceList node, List<ReferenceList.NodeData> args, boolean invert, ClassFilter filter) {
        this.primary = primary;
        this.grouping = grouping;
        this.liveness = liveness;
        this.node = node;
        this.args = args;
        this.invert = invert;
        this.filter = filter;
    }

    /**
     * Wire order: primary flag, grouping id, liveness id, node, node data, invert flag, the
     * filter's selection rules, the filter's pattern.
     */
    protected void writeParameters(CommandWriter writer) throws IOException {
        writer.writeBoolean(primary);
        writer.writeInt(grouping.getId());
        writer.writeInt(liveness.getId());

        writeNode(writer, node, args);

        writer.writeBoolean(invert);

        // No filter, or a pattern filter, sends no rules.
        ArrayClassInfo[] rules = (filter != null && filter.hasSelectionRules()) ? filter.getSelectionRules() : null;
        if (rules == null) {
            writer.writeInt(0);
        } else {
            writer.writeInt(rules.length);
            for (ArrayClassInfo rule : rules) {
                rule.write(writer);
            }
        }

        // The pattern is always present on the wire; no pattern is an empty string.
        String pattern = (filter != null && filter.hasPattern()) ? filter.getPattern() : null;
        writer.writeUTF(pattern == null ? "" : pattern);
    }

    /**
     * A zero byte for no node, else a one byte and the node; then the node data count as a short
     * and the data.
     */
    static void writeNode(CommandWriter writer, ReferenceList node, List<ReferenceList.NodeData> args) throws IOException {
        if (node == null) {
            writer.writeByte(0);
        } else {
            writer.writeByte(1);
            node.write(writer);
        }

        if (args == null) {
            writer.writeShort(0);
        } else {
            writer.writeShort(args.size());
            for (ReferenceList.NodeData data : args) {
                data.write(writer);
            }
        }
    }
}
