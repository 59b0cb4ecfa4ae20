/*
 * A FlagCommand under its own type name that writes one boolean and adds nothing more.
 */
package com.zendeno.core.comm.message;

public class BooleanFlagMessage extends FlagCommand {

   public BooleanFlagMessage(boolean flag) {
      super(flag);
   }

}
