package com.zendeno.api.agent;

/**
 * The instructions are always returned as strings.
 */
public interface ModelRequest {
    /**
     * Either CHAT or EMBEDDING; the instruction accessors below apply to both kinds.
     */
    ModelRequestType type();

    String modelName();

    /**
     * The number of input instructions for this request.
     */
    int instructionCount();

    /**
     * @param n the index of the instruction in the request
     */
    ModelInstructionType instructionType(int n);

    /**
     * @param n the index of the instruction in the request
     */
    String instruction(int n);
}
