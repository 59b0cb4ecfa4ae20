/*
 * Asks the user for a password in a modal dialog built and shown on the UI thread, and returns
 * what the dialog's build call yields. The message names either the private key file or user@host,
 * and an error line is added when previousFailed is set.
 */
package com.welneria.ssh;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.DialogBuilder;
import com.welneria.framework.gui.ResourceStrings;

public class GuiPasswordPrompter implements SshSession.PasswordPrompter{

	@Override
	public String promptPassword(String host, String username, boolean usesKeyFile, boolean previousFailed){
		return EditorUiUtils.callOnUiThread(() -> {
			DialogBuilder db = new DialogBuilder(ResourceStrings.currentOwner())
				.setTitle("Enter Password")
				.setModal(true);
			if(usesKeyFile){
				db.addMessage("Please enter the password for the private key file");
			}else{
				db.addMessage("Please enter the password for "+username+"@"+host);
			}
			if(previousFailed){
				db.addError("The password was incorrect");
			}
			return db.build();
		});
	}
}
