package com.zendeno.core.comm.javascript;

public enum NodeKind implements com.zendeno.agent.util.CodedEnum {
   ROOT(0), METHOD(1), EVENT(2);

   private final int code;
   private static NodeKind[] constants = com.zendeno.agent.util.CodedEnums.lookupTable(NodeKind.class);

   NodeKind(int code){
      this.code = code;
   }

   @Override
   public int getCode() {
      return code;
   }

   /**
    * Indexes the lookup array directly, so an out-of-range code throws
    * ArrayIndexOutOfBoundsException.
    */
   public static NodeKind fromCode(int code) {
      return constants[code];
   }
}
