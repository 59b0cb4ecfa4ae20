/*
 * Serializable request carrying an error message; toCommand wraps the same text, null included, in
 * a ShowErrorCommand.
 */
package com.zendeno.integrations.protocol;

import com.zendeno.integrations.commands.Command;
import com.zendeno.integrations.commands.ShowErrorCommand;

public class ShowErrorRequest extends AbstractRequest {
    private static final long serialVersionUID = 3120597516132757408L;
    /**
     * Message text, stored as given with no null check.
     */
    private String message;

    public ShowErrorRequest(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public Command toCommand() {
        return new ShowErrorCommand(getMessage());
    }
}
