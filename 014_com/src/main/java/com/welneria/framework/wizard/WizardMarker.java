/*
 * Empty marker interface; it declares no methods or constants.
 */
package com.welneria.framework.wizard;

public interface WizardMarker {
}
