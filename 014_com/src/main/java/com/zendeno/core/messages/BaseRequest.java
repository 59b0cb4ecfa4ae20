/*
 * Carries an integer request id. Both read and write throw UnsupportedOperationException, so a
 * subclass can be serialized only if it overrides write itself, as StatsRequest does.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;

import java.io.IOException;

public class BaseRequest implements AgentSerializable {

    private int id;

    public BaseRequest(int id) {
        this.id = id;
    }

    @Override
    public void read(AgentDataInput dataInput, int i) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput dataOutput, int id) throws IOException {
        throw new UnsupportedOperationException();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
