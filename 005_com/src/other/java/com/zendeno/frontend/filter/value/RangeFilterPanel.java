/*
 * Filter editor that compares a field against a single value or a range. An operator combo picks
 * the comparison, and a lower editor always holds a value. An upper editor is shown and validated
 * only for BETWEEN. buildFilter turns the selection into a ValueExpressionMessage, filling an open
 * side with the kind's bound.
 */
package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.listener.ListUtil;
import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.core.model.TraversalOrder;
import com.zendeno.core.request.params.ValueExpressionMessage;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.filter.value.editor.ValidationException;
import com.zendeno.frontend.filter.value.editor.ValueEditor;

import java.awt.Component;
import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public abstract class RangeFilterPanel extends FilterEditorBase {

  private FilterType type;

  private EnumComboPanel<RangeComparisonMode> operator;
  private ValueEditor lowerEditor, upperEditor;

  protected RangeFilterPanel(FilterHost filterHost, FilterType type) {
    super(filterHost, false);

    // Set before initialize; layoutComponents reads the type for its label.
    this.type = type;

    initialize();
  }

  /**
   * Called once for each bound, so each call must return a new editor.
   */
  abstract protected ValueEditor createEditor();

  protected FilterType getType() {
    return type;
  }

  @Override
  protected void initComponents() {
    super.initComponents();

    operator = new EnumComboPanel<>(RangeComparisonMode.values());
    lowerEditor = newEditor();
    upperEditor = newEditor();
  }

  /**
   * Creates an editor and passes its component to addWithAction before returning it.
   */
  private ValueEditor newEditor() {
    ValueEditor editor = createEditor();
    addWithAction(editor.getComponent());
    return editor;
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();

    // The columns hold the label, the operator, the lower editor and then the upper pair, with an
    // unrelated gap after the label.
    setLayout(new MigLayout("insets 0", "[]unrel[][][][]"));

    add(new JLabel(HeapWalkerMessages.getString("range.0.value", ListUtil.quote(type.toString()))));
    add(operator);
    add(lowerEditor.getComponent());
    // With hidemode 2, MigLayout gives a hidden component zero size but keeps its gaps.
    add(
      SwingUtils.joinWithLabel((Component)new JLabel(" " + HeapWalkerMessages.getString("range.infix") + " "), upperEditor.getComponent()), "hidemode 2");
    add(upperEditor.getComponent(), "hidemode 2");

    // Applies the current operator before any listener is bound.
    updateUpperVisibility();
  }

  @Override
  protected void bindListeners() {
    super.bindListeners();

    // Every operator change re-evaluates whether the upper editor is shown.
    operator.addActionListener(e -> updateUpperVisibility());
  }

  private void updateUpperVisibility() {
    upperEditor.getComponent().setVisible(operator.getSelectedValue() == RangeComparisonMode.BETWEEN);
  }

  @Override
  public void validateInput() throws ValidationException {
    // The upper editor is checked only for BETWEEN, so a hidden, invalid upper entry does not
    // block the filter.
    lowerEditor.validate();
    if (operator.getSelectedValue() == RangeComparisonMode.BETWEEN)
      upperEditor.validate();
  }

  @Override
  public void focusEditor() {
    lowerEditor.getComponent().requestFocus();
  }

  @Override
  public ValueExpressionMessage buildFilter(int field, List<TraversalOrder> traversalOrders) {
    // Open comparisons become a range with the kind's bound on the far side. For example,
    // GREATER_THAN_OR_EQUAL with 5 on INTEGER yields 5 to Integer.MAX_VALUE. Other modes pass the
    // lower value alone. Each getValue call also records its text in history.
    switch (operator.getSelectedValue()) {
      case BETWEEN:
        return ValueExpressionMessage.create(field, traversalOrders, lowerEditor.getValue(), upperEditor.getValue());
      case GREATER_THAN_OR_EQUAL:
        return ValueExpressionMessage.create(field, traversalOrders, lowerEditor.getValue(), type.getMaxValue());
      case LESS_THAN_OR_EQUAL:
        return ValueExpressionMessage.create(field, traversalOrders, type.getMinValue(), lowerEditor.getValue());
      default:
        return ValueExpressionMessage.create(field, traversalOrders, lowerEditor.getValue());
    }
  }

}
