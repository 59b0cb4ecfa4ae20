/*
 * Supplies a pair of ClassSelection values, read through getFirst and getSecond.
 */
package com.zendeno.frontend.widgets;

import com.zendeno.frontend.state.ClassSelection;

public interface DualValueProvider {
   ClassSelection getFirst();

   ClassSelection getSecond();
}
