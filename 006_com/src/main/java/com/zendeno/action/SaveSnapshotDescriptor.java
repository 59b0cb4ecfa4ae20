/*
 * Factory entry that maps the type name saveSnapshot, which the action's constructor also uses, to
 * SaveSnapshotAction.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

final class SaveSnapshotDescriptor implements ActionFactory {
  @Override
  public String getName() {
    return "saveSnapshot";
  }

  @Override
  public Class getActionClass() {
    return SaveSnapshotAction.class;
  }
}
