package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.comm.requests.ObjectIdHolder;

import java.io.IOException;
import java.util.List;

/**
 * Runs a script on heap objects; the analysis resolves the objects' ids before passing it on.
 */
public class ScriptRequest implements ProfileSerializable {
    private String script;
    private List<ObjectIdHolder> objects;

    public ScriptRequest(String script, List<ObjectIdHolder> objects) {
        this.script = script;
        this.objects = objects;
    }

    public String getScript() {
        return script;
    }

    public List<ObjectIdHolder> getObjects() {
        return objects;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        script = in.readUTF();
        objects = ObjectIds.read(in);
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeUTF(script);
        ObjectIds.write(out, objects);
    }
}
