/*
 * Event carrying only its source, delivered to LicenseListener.onLicenseEvent.
 */
package com.welneria.framework.license;

import java.util.EventObject;

public class LicenseEvent extends EventObject {
   public LicenseEvent(Object source) {
      super(source);
   }
}
