// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

/** A table that draws tree legs next to its rows. */
public interface HierarchicalTableSupport {
    int getHorizontalLegPosition(int rowHeight);
}
