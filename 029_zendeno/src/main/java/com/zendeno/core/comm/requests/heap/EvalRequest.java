package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.comm.requests.ObjectIdHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates expressions on heap objects; each item names the objects it is evaluated on. The
 * analysis resolves the objects' ids to addresses before the request is passed on.
 */
public class EvalRequest implements ProfileSerializable {

    public static class Item {
        private final String expression;
        private final List<ObjectIdHolder> objects;

        public Item(String expression, List<ObjectIdHolder> objects) {
            this.expression = expression;
            this.objects = objects;
        }

        public String getExpression() {
            return expression;
        }

        public List<ObjectIdHolder> getObjects() {
            return objects;
        }
    }

    private List<Item> items;

    public EvalRequest(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        int count = in.readInt();
        items = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String expression = in.readUTF();
            items.add(new Item(expression, ObjectIds.read(in)));
        }
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeInt(items.size());
        for (Item item : items) {
            out.writeUTF(item.getExpression());
            ObjectIds.write(out, item.getObjects());
        }
    }
}
