/*
 * Writes a list of timestamped call-tree samples: an int count, then for each sample its
 * timestamp, the id of its class reference array and its raw sample bytes. Sample.writeTo is
 * private, so the per-entry layout is written only through the outer write.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.core.calltree.BaseTreeModel;

import java.io.IOException;
import java.util.List;

/**
 * Write-only message: the sample list is sent by write, and reading one back is not supported.
 */
public class SampleListPayload implements AgentSerializable {

    private final List<Sample> entries;


    public SampleListPayload(List<Sample> entries) {
        this.entries = entries;
    }

    @Override
    public void read(AgentDataInput input, int z) throws IOException {
        throw new UnsupportedOperationException();
    }


    @Override
    public void write(AgentDataOutput output, int compressedSampleListVersion) throws IOException {
        // The count is an int here, not a short as in the request messages, and entries must be
        // non-null because size() is called directly.
        output.writeInt(entries.size());
        for (Sample entry : entries) {
            entry.writeTo(output);
        }
    }


    public static class Sample
    {

        private final BaseTreeModel sample;
        private final long timestamp;

        public Sample(BaseTreeModel sample, long timestamp)
        {
            this.sample = sample;
            this.timestamp = timestamp;
        }

        public BaseTreeModel getSample() {
            return sample;
        }

        private void writeTo(AgentDataOutput output) throws IOException {
            output.writeLong(timestamp);

            // Only the id of the class reference array is written, not its contents.
            output.writeInt(sample.getClassRefArray().getId());

            output.writeByteArray(sample.getSampleData().getRawSamples());
        }
    }

}
