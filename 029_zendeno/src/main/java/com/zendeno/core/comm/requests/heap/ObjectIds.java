package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.comm.requests.ObjectIdHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads the object lists of the expression requests: the count, then each holder.
 */
final class ObjectIds {

    private ObjectIds() {
    }

    static List<ObjectIdHolder> read(DataReader in) throws IOException {
        int count = in.readInt();
        List<ObjectIdHolder> objects = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            objects.add(ObjectIdHolder.read(in));
        }
        return objects;
    }

    static void write(AgentDataOutput out, List<ObjectIdHolder> objects) throws IOException {
        out.writeInt(objects.size());
        for (ObjectIdHolder object : objects) {
            object.write(out);
        }
    }
}
