/*
 * Base filter with an operator combo and up to two value editors, turning the chosen operator into
 * an EvaluationRequest. Subclasses provide editors through createEditor, which createComponents
 * calls twice, once for each bound. The right editor and its " and " label are shown only for
 * BETWEEN; updateRightVisibility sets the starting state during layout, and RangeOperatorListener,
 * added in afterLayout, keeps it in sync afterwards.
 */
package com.zendeno.frontend.filters2;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.frontend.valueeditor.editor.EditorException;
import com.zendeno.frontend.valueeditor.editor.ValueEditor;

import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public abstract class RangeFilterPanel extends FilterPanel
{
  private ValueType filterKind;

  private EnumComboBox operator;
  private ValueEditor leftEditor;
  private ValueEditor rightEditor;

  protected RangeFilterPanel( ConditionHost conditionHost, ValueType filterKind )
  {
    super( conditionHost, false );
    this.filterKind = filterKind;
    // filterKind must be assigned before init, because createEditor in subclasses and the layout
    // label both read it.
    this.init();
  }

  protected abstract ValueEditor createEditor();

  protected ValueType getFilterKind()
  {
    return this.filterKind;
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();
    this.operator = new EnumComboBox( RangeOperator.values() );
    this.leftEditor = this.buildEditor();
    this.rightEditor = this.buildEditor();
  }

  private ValueEditor buildEditor()
  {
    // Called separately for each bound, so the left and right editors are distinct instances.
    ValueEditor editor = createEditor();
    this.addWithDefaultListener( editor.getComponent() );
    return editor;
  }

  @Override
  protected void layoutComponents()
  {
    super.layoutComponents();
    this.setLayout( new MigLayout( "insets 0",
      "[]unrel[][][][]" ) );
    this.add( new JLabel( StringUtils.capitalize( this.filterKind.toString() ) +
      " value" ) );
    this.add( this.operator );
    this.add( this.leftEditor.getComponent() );
    // The label's visibility follows the right editor; hidemode 2 gives a hidden cell zero size
    // and zero gaps, so the row closes up when it is hidden.
    this.add( SwingUtils.bindVisibility( new JLabel( " and " ),
      this.rightEditor.getComponent() ), "hidemode 2" );
    this.add( this.rightEditor.getComponent(), "hidemode 2" );
    this.updateRightVisibility();
  }

  @Override
  protected void afterLayout()
  {
    super.afterLayout();
    this.operator.addActionListener( new RangeOperatorListener( this ) );
  }

  final void updateRightVisibility()
  {
    this.rightEditor.getComponent().setVisible(
      this.operator.getSelectedValue() == RangeOperator.BETWEEN );
  }

  @Override
  public void validateInput()
    throws EditorException
  {
    this.leftEditor.validate();
    // The right editor is ignored unless BETWEEN is selected, so stale input there does not block
    // confirmation.
    if ( this.operator.getSelectedValue() == RangeOperator.BETWEEN )
    {
      this.rightEditor.validate();
    }
  }

  @Override
  public void requestInitialFocus()
  {
    this.leftEditor.getComponent().requestFocus();
  }
  
  @Override
  public EvaluationRequest createRequest( int instPageSize,
                                           List objectSet )
  {
    // One-sided operators become closed ranges bounded by the kind's limit: "≥ 5" on an int kind
    // becomes ofValues(5, getMaxValue()), and "≤ 5" becomes ofValues(getMinValue(), 5). EQUALS
    // falls through to the single-value request.
    switch ( (RangeOperator)this.operator.getSelectedValue() )
    {
      case BETWEEN:
        return EvaluationRequest.ofValues(
          instPageSize,
          objectSet,
          this.leftEditor.commitValue(),
          this.rightEditor.commitValue() );
      case GREATER_THAN_OR_EQUAL:
        return EvaluationRequest.ofValues(
          instPageSize,
          objectSet,
          this.leftEditor.commitValue(),
          this.filterKind.getMaxValue() );
      case LESS_THAN_OR_EQUAL:
        return EvaluationRequest.ofValues(
          instPageSize,
          objectSet,
          this.filterKind.getMinValue(),
          this.leftEditor.commitValue() );
    }
    return EvaluationRequest.ofValue( instPageSize,
      objectSet, this.leftEditor.commitValue() );
  }
}
