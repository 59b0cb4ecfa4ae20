/*
 * User-switching modes (none, su, sudo), each showing its localized description as its string form
 * so lists can display it directly.
 */
package com.zendeno.frontend.docker;

import com.zendeno.frontend.FrontendMessages;

public enum SubstituteType {
    NONE(FrontendMessages.getMessage("remote.attach.substitute.type.none")),
    SU(FrontendMessages.getMessage("remote.attach.substitute.type.su")),
    SUDO(FrontendMessages.getMessage("remote.attach.substitute.type.sudo"));

    private final String description;

    SubstituteType(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
