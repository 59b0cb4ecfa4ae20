package com.zendeno.frontend.dialog.error;

import com.zendeno.frontend.FrontendMessages;

/**
 * Title and detail text of an error whose cause is not known, shown when a remote session fails
 * without a more specific error.
 */
public class ErrorTexts {
    public static final String UNKNOWN_TITLE = FrontendMessages.getMessage("ssh.error.unknown");
    public static final String UNKNOWN_DETAIL = FrontendMessages.getMessage("ssh.error.content.unknown");

    private ErrorTexts() {
    }
}
