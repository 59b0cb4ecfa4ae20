/*
 * Lets a holder read and change one selected constant of an enum type.
 */
package com.welneria.b.b.settings;

public interface EnumSelector<M extends Enum<M>> {

    M getSelected();
    void setSelected(M mode);
}
