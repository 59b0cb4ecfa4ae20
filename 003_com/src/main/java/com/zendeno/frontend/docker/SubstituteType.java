package com.zendeno.frontend.docker;

import com.zendeno.frontend.Messages;

/**
 * Ways of switching users in the target; toString gives the localized label for display in combo
 * boxes.
 */
public enum SubstituteType {
    NONE(Messages.getString("remote.attach.substitute.type.none")),
    SU(Messages.getString("remote.attach.substitute.type.su")),
    SUDO(Messages.getString("remote.attach.substitute.type.sudo"));

    private final String description;

    SubstituteType(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
