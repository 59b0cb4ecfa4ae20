/*
 * Node kinds, each with a fixed integer code returned by getId. fromCode returns the constant at
 * position code in an array built from the enum class.
 */
package com.zendeno.core.comm.javascript;

public enum NodeKind implements com.zendeno.agent.util.Identified {
   ROOT(0), METHOD(1), EVENT(2);

   private final int code;
   private static NodeKind[] constants = com.zendeno.agent.util.EnumArrays.toIndexedArray(NodeKind.class);

   NodeKind(int code){
      this.code = code;
   }

   @Override
   public int getId() {
      return code;
   }

   public static NodeKind fromCode(int code) {
      return constants[code];
   }
}
