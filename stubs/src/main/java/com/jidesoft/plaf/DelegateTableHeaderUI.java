// Stand-in for the commercial JIDE class of this name (com.jidesoft.plaf), written only with the members this project calls.
package com.jidesoft.plaf;

/** A table header UI that hands painting and mouse events to a {@link TableHeaderUIDelegate}. */
public interface DelegateTableHeaderUI {
    TableHeaderUIDelegate getHeaderUIDelegate();
}
