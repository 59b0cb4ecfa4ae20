package com.welneria.framework.wizard;

/**
 * Marks a composite input component of a wizard page: while the wizard is busy the page disables
 * it as a whole (with setEnabled) instead of disabling its children one by one.
 */
public interface InputWidget {
}
