package com.zendeno.core.comm.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.heap2.TreeLabel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Labels the agent sends for the trees it records; the connection collects them as they come.
 */
public class TreeLabelData extends ProfilingData {

    private final List<TreeLabel> labels = new ArrayList<>();

    @Override
    public boolean hasResult() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public List<TreeLabel> getLabels() {
        return labels;
    }

    /**
     * A count, then that many labels.
     */
    @Override
    public void read(DataReader reader, int version) throws IOException {
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            TreeLabel label = new TreeLabel();
            label.read(reader, version);
            labels.add(label);
        }
    }
}
