/*
 * Offers three ReferenceCondition choices for object values: non-null, null, or a toString
 * condition that reuses the inherited StringFilterPanel fields. addComponent binds each inherited
 * field's enabled state to the TO_STRING radio button, and validation and request building use the
 * string logic only while TO_STRING is selected. setFilterListener reads nullMode and hintLabel,
 * so it depends on createComponents having already run.
 */
package com.zendeno.frontend.filters2;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.valueeditor.editor.EditorException;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class NullCheckFilterPanel extends StringFilterPanel
{
  private RadioButtonGroup nullMode;
  private JLabel hintLabel;

  public NullCheckFilterPanel( ConditionHost conditionHost )
  {
    super( conditionHost );
  }

  /**
   * Null checks and toString matching need no primitive data, so showFilter skips
   * checkPrimitiveData for this panel.
   */
  @Override
  public boolean needsPrimitiveData()
  {
    return false;
  }

  @Override
  public void setFilterListener( ProfilingSessionController sessionController )
  {
    // toString() evaluation needs JVMTI and a live session
    boolean allowsToString = sessionController.getAgentInterface() !=
      AgentInterface.JVMPI && !sessionController.getDefaultAction();
    // If toString is not allowed and was left selected, the choice is reset to NON_NULL, so no
    // request is built from a disabled option.
    if ( !allowsToString && this.nullMode.getSelectedValue() == ReferenceCondition.TO_STRING )
    {
      this.nullMode.setSelectedValue( ReferenceCondition.NON_NULL );
    }
    // The JVMPI hint takes precedence; the live-session hint is shown only when the agent is not
    // JVMPI.
    if ( sessionController.getAgentInterface() == AgentInterface.JVMPI )
    {
      this.hintLabel.setText( "[Needs JVMTI (Java 1.5+)]" );
    }
    else if ( sessionController.getDefaultAction() )
    {
      this.hintLabel.setText( "[Needs a live session]" );
    }
    else
    {
      this.hintLabel.setText( "" );
    }
    JRadioButton button = (JRadioButton)this.nullMode.getButton( ReferenceCondition.TO_STRING );
    button.setEnabled( allowsToString );
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();
    this.nullMode = new RadioButtonGroup( ReferenceCondition.values() );
    this.hintLabel = new JLabel();
  }
  
  @Override
  protected void layoutComponents()
  {
    this.setLayout( new MigLayout( "insets 0, wrap",
      this.getLayoutConstraints(), "[][][][]" ) );
    // Each radio button gets its own row; the TO_STRING row is split so the hint label sits beside
    // it, and layoutComponents2 appends the inherited string rows after these.
    this.add( this.nullMode.getButton( ReferenceCondition.NON_NULL ), "spanx" );
    this.add( this.nullMode.getButton( ReferenceCondition.NULL ), "spanx" );
    this.add( this.nullMode.getButton( ReferenceCondition.TO_STRING ),
      "spanx, split" );
    this.add( this.hintLabel, "gapleft unrel, wrap" );
    this.layoutComponents2();
  }
  
  @Override
  public void validateInput()
    throws EditorException
  {
    // NON_NULL and NULL take no input, so only the toString choice is checked by the inherited
    // string validation.
    if ( this.nullMode.getSelectedValue() == ReferenceCondition.TO_STRING )
    {
      super.validateInput();
    }
  }

  @Override
  protected String getFieldSuffix()
  {
    // Indents the string field by one radio-button width so it lines up under the TO_STRING
    // option's text.
    return "gapleft " + SwingUtils.RADIO_BUTTON_WIDTH;
  }

  @Override
  protected void addComponent( JComponent component, String constraints )
  {
    this.add( SwingUtils.bindEnabledState( component,
      this.nullMode.getButton( ReferenceCondition.TO_STRING ) ), constraints );
  }

  @Override
  public EvaluationRequest createRequest( int instPageSize, List objectSet )
  {
    ReferenceCondition condition = (ReferenceCondition)this.nullMode.getSelectedValue();
    switch ( condition )
    {
      case NON_NULL:
      case NULL:
        // Null checks become a kind-based request carrying the condition's own comparison; no
        // string value is sent.
        return EvaluationRequest.ofKind( instPageSize,
          objectSet, condition.getComparison() );
      case TO_STRING:
        return super.createRequest( instPageSize, objectSet );
    }
    throw new RuntimeException( condition.toString() );
  }
}
