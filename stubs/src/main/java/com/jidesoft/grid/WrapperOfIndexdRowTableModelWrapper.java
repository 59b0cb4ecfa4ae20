// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

/** A model that wraps an {@link IndexedRowTableModelWrapper} somewhere below it. */
public interface WrapperOfIndexdRowTableModelWrapper {
    IndexedRowTableModelWrapper getIndexedRowTableModelWrapper();
}
