/*
 * Kinds an instruction can have, as ModelRequest.instructionType reports for each index.
 */
package com.zendeno.api.agent;

public enum ModelInstructionType {
    OTHER,
    USER,
    ASSISTANT,
    SYSTEM,
    TOOL,
    TEXT,
}
