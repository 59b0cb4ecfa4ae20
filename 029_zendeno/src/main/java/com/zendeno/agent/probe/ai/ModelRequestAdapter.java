/*
 * Presents a list of model messages as a ModelRequest, asking a ModelAdapter for each message's
 * role and text. Plain strings in the list count as text.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.api.agent.ModelInstructionType;

import java.util.List;

class ModelRequestAdapter extends AbstractModelRequest {

    private ModelAdapter adapter;

    public void init(ModelAdapter adapter, List<?> vec, AiProbe.AiPayload state) {
        this.adapter = adapter;
        super.init(vec, state);
    }

    @Override
    public ModelInstructionType instructionType(int index) {
        // Kind 1 requests report every instruction as TEXT without looking at the list entry.
        if (state.kind == 1) {
            return ModelInstructionType.TEXT;
        }

        Object obj = instructions.get(index);
        if (obj instanceof String) {
            return ModelInstructionType.TEXT;
        }

        return toInstructionType(AiProbe.toRoleLangChain(adapter.getOutput(obj)));
    }

    @Override
    public String instruction(int index) {
        Object message = instructions.get(index);

        if (message instanceof String) {
            return (String) message;
        }

        // A null entry yields null rather than being passed to the adapter.
        if (message == null) {
            return null;
        }

        return adapter.getStringContent(message);
    }
}
