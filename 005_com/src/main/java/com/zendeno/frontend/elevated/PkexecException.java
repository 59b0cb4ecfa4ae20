package com.zendeno.frontend.elevated;

import com.zendeno.frontend.Messages2;
import com.zendeno.frontend.docker.SshException;

/**
 * Shown as a user-switch error, with the pkexec detail message filled in.
 */
public class PkexecException extends SshException {

   public PkexecException(String messsage) {
      super(Messages2.get("user.switch.error"), Messages2.get("pkexec.error.detail", new Object[] {messsage}));
   }

}
