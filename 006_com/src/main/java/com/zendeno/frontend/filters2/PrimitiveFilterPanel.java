/*
 * Range filter for numeric kinds, whose two editors are NumberValueEditors built for the panel's
 * value type.
 */
package com.zendeno.frontend.filters2;

import com.zendeno.frontend.valueeditor.editor.NumberValueEditor;
import com.zendeno.frontend.valueeditor.editor.ValueEditor;

public class PrimitiveFilterPanel extends RangeFilterPanel
{
  public PrimitiveFilterPanel( ValueType valueType, ConditionHost host )
  {
    super( host, valueType );
  }

  @Override
  protected ValueEditor createEditor()
  {
    return new NumberValueEditor( getFilterKind() );
  }
}
