/*
 * Keeps the state shared by model request views, namely the instruction list and the AiProbe
 * payload. Both are set by init, which must run before type, modelName or instructionCount,
 * because those methods read the fields directly. Subclasses supply the text and type of each
 * instruction. toInstructionType maps a message role onto the instruction type of the same name.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.event.ModelMessage;
import com.zendeno.api.agent.ModelInstructionType;
import com.zendeno.api.agent.ModelRequest;
import com.zendeno.api.agent.ModelRequestType;

import java.util.List;

abstract class AbstractModelRequest implements ModelRequest {

    protected List<?> instructions;

    protected AiProbe.AiPayload state;

    public void init(List<?> vec, AiProbe.AiPayload state) {
        this.instructions = vec;
        this.state = state;
    }

    @Override
    public ModelRequestType type() {
        // Kind 0 means chat. Every other kind value, not only 1, is reported as an embedding
        // request.
        return state.kind == 0 ? ModelRequestType.CHAT : ModelRequestType.EMBEDDING;
    }

    @Override
    public String modelName() {
        return state.name;
    }

    @Override
    public int instructionCount() {
        return instructions.size();
    }

    protected static ModelInstructionType toInstructionType(ModelMessage.MessageRole role) {
        // A null role, or one with no matching case, falls through to OTHER at the end.
        if (role != null) {
            switch (role) {
                case OTHER:
                    return ModelInstructionType.OTHER;

                case USER:
                    return ModelInstructionType.USER;

                case ASSISTANT:
                    return ModelInstructionType.ASSISTANT;

                case SYSTEM:
                    return ModelInstructionType.SYSTEM;

                case TOOL:
                    return ModelInstructionType.TOOL;

                case TEXT:
                    return ModelInstructionType.TEXT;

                default:
                    break;
            }
        }

        return ModelInstructionType.OTHER;
    }
}
