/*
 * Presents a LangChain4j call's instructions to the naming script, reading each element through
 * RequestAccessor. AiProbe.ThreadState reuses one instance per thread and calls buildRequest
 * before each script run.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.probe.event.ModelMessage;
import com.zendeno.api.agent.ModelInstructionType;

import java.util.List;

/**
 * LangChain4j specific implementation of {@link com.zendeno.api.agent.ModelRequest}.
 */
class ReflectiveRequest extends AbstractModelRequest {

   private RequestAccessor accessor;

   public void buildRequest(RequestAccessor accessor, List<?> instructions, AiProbe.AiPayload config) {
      this.accessor = accessor;
      super.init(instructions, config);
   }

   @Override
   public ModelInstructionType instructionType(int i) {
      // Embedding calls always report TEXT. Chat entries are mapped first through AiProbe.toRole
      // and then through toInstructionType.
      if (state.kind == AiProbe.EMBEDDING_KIND) {
         return ModelInstructionType.TEXT;
      }
      return toInstructionType(AiProbe.toRole(accessor.getMessageRole(instructions.get(i))));
   }

   @Override
   public String instruction(int i) {
      Object instruction = instructions.get(i);
      // Elements are either ModelMessage objects built by the embedding hooks or raw chat messages
      // read through the accessor; a null element gives null.
      if (instruction instanceof ModelMessage) {
         return ((ModelMessage)instruction).getText();
      }
      return instruction == null ? null : accessor.getMessageContent(instruction);
   }
}
