/*
 * Declares one method that supplies probes as a raw List.
 */
package com.zendeno.session;

import java.util.List;

public interface ProbeProvider
{
  public List getProbes ();
}
