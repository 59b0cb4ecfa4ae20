/*
 * Plain EventObject carrying only its source, with no added license data.
 */
package com.welneria.framework.license;

import java.util.EventObject;

public class LicenseEvent extends EventObject
{
   public LicenseEvent(Object source)
   {
      super(source);
   }
}
