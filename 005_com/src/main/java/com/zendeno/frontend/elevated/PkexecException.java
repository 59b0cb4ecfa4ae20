/*
 * Wraps a pkexec startup failure in localized user-switch messages, with the given text as detail.
 */
package com.zendeno.frontend.elevated;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.docker.SshException;

public class PkexecException extends SshException {

   public PkexecException(String messsage) {
      super(FrontendMessages.getMessage("user.switch.error"), FrontendMessages.getMessage("pkexec.error.detail", new Object[] {messsage}));
   }

}
