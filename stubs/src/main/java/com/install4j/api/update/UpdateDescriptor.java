// Stand-in for the installer runtime's com.install4j.api.update.UpdateDescriptor (not the real product): only the members this project calls.
package com.install4j.api.update;

/**
 * The updates offered for this installation.
 */
public class UpdateDescriptor {

    private final UpdateDescriptorEntry possibleUpdateEntry;

    UpdateDescriptor(UpdateDescriptorEntry possibleUpdateEntry) {
        this.possibleUpdateEntry = possibleUpdateEntry;
    }

    /**
     * The entry that updates this installation, or null if there is none.
     */
    public UpdateDescriptorEntry getPossibleUpdateEntry() {
        return possibleUpdateEntry;
    }
}
