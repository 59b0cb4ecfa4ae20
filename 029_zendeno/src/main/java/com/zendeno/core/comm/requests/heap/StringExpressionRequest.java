package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.comm.requests.ObjectIdHolder;

import java.io.IOException;
import java.util.List;

/**
 * Evaluates a string expression on one heap item. Before passing it on, the analysis sets the
 * target: the class id for a class object, else the object's id, and resolves the other objects.
 */
public class StringExpressionRequest extends SingleItemRequest {
    private String expression;
    private List<ObjectIdHolder> objects;
    private long targetId;
    private boolean targetClass;

    public StringExpressionRequest(long id, String expression, List<ObjectIdHolder> objects) {
        super(id);
        this.expression = expression;
        this.objects = objects;
    }

    public String getExpression() {
        return expression;
    }

    public List<ObjectIdHolder> getObjects() {
        return objects;
    }

    public void setTarget(long targetId, boolean targetClass) {
        this.targetId = targetId;
        this.targetClass = targetClass;
    }

    public long getTargetId() {
        return targetId;
    }

    public boolean isTargetClass() {
        return targetClass;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        expression = in.readUTF();
        targetId = in.readId();
        targetClass = in.readBoolean();
        objects = ObjectIds.read(in);
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        out.writeUTF(expression);
        out.writeId(targetId);
        out.writeBoolean(targetClass);
        ObjectIds.write(out, objects);
    }
}
