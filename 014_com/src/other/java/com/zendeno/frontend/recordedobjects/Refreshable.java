/*
 * Supplies the detail provider that describes an object's context.
 */
package com.zendeno.frontend.recordedobjects;

public interface Refreshable
{
  DetailProvider getContext();
}
