package com.zendeno.core.protocol.messages.filter;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.messages.LongBooleanPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The candidates of a heap filter that are left to the agent: each object of the filtered set
 * with the path ends it could not test itself, given by class id (flag set) or by record index.
 * Writes the count, then each candidate's id with its path ends; subclasses add their own fields
 * after this. Only write is supported.
 */
public abstract class ResultSink implements ProfileSerializable {
    private final List<Candidate> entries = new ArrayList<>();

    public void addCandidate(int id, Set<LongBooleanPair> objects) {
        entries.add(new Candidate(id, objects));
    }

    public List<Candidate> getEntries() {
        return entries;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeInt(entries.size());
        for (Candidate entry : entries) {
            out.writeLong(entry.id);
            out.writeInt(entry.objects.size());
            for (LongBooleanPair object : entry.objects) {
                object.write(out, version);
            }
        }
    }

    public static class Candidate {
        private final int id;
        private final Set<LongBooleanPair> objects;

        Candidate(int id, Set<LongBooleanPair> objects) {
            this.id = id;
            this.objects = objects;
        }
    }
}
