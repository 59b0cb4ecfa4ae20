// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

/** A row that has child rows. */
public interface ExpandableRow extends Row, Expandable {
}
