/*
 * Adds nothing to BooleanRequest: it writes the same single boolean and serves as the base of
 * EnumSetRequest.
 */
package com.zendeno.core.comm.command;

public class FlagRequest extends BooleanRequest {
   public FlagRequest(boolean flag) {
      super(flag);
   }
}
