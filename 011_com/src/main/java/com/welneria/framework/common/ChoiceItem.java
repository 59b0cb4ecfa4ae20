package com.welneria.framework.common;

/**
 * One choice of a setting, as offered in radio button groups: the name it is stored under and a
 * description shown with it.
 */
public interface ChoiceItem {

    /** Explanation shown with the choice, or null. */
    String getDescription();

    /** Name the choice is stored under in settings. */
    String getTypeName();
}
