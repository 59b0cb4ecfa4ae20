// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

/** Thrown when a cell editor could not stop editing (its value is not valid). */
public class EditingNotStoppedException extends RuntimeException {
    public EditingNotStoppedException() {
        super();
    }

    public EditingNotStoppedException(String message) {
        super(message);
    }
}
