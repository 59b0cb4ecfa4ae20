/*
 * Callable that builds an ExpiredKeyDialog, so SwingUtils.callOnEdt can construct it on the event
 * thread; its list is passed on as the dialog's icon images.
 */
package com.welneria.framework.license;

import java.util.List;
import java.util.concurrent.Callable;

final class ExpiredKeyDialogFactory implements Callable
{
   final List keys;
   final String key;

   ExpiredKeyDialogFactory(List keys, String key)
   {
      this.keys = keys;
      this.key = key;
   }

   public ExpiredKeyDialog create() throws Exception
   {
      final ExpiredKeyDialog dialog = new ExpiredKeyDialog(keys, key);
      return dialog;
   }

   @Override
   public Object call() throws Exception
   {
      return create();
   }
}
