/*
 * A tip panel, hidden at first, that shows up to two notes about recorded allocations.
 * updateFromSession reads the controller and session configuration, and buildMessages turns them
 * into a list for showMessages. One note concerns array allocations, which are not recorded in
 * attach mode. The other says call stacks are approximate under sampling.
 */
package com.zendeno.frontend.recordedobjects;

import com.welneria.framework.gui.TipPanel;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.settings.SessionConfig;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

public class ArrayAllocationWarning extends TipPanel
{
  private static final Insets margins = new Insets( 3, 3, 3, 3 );
  private static final String warningText = "No array allocations are recorded. To record array allocations, "
      + "please do not profile in attach mode.";

  public ArrayAllocationWarning()
  {
    super( warningText );
    setVisible( false );
  }

  @Override
  protected Insets getMessageInsets()
  {
    return margins;
  }

  public void updateFromSession( SessionFrame sf )
  {
    ProfilingController cont = sf.getController();
    SessionConfig conf = sf.getSessionConf();
    boolean inAttachMode = cont.isAgentIdle();
    // A null configuration counts as not sampling, so only the array note can then appear.
    boolean sampling = conf != null && conf.getMethodRecordingType() == MethodRecordingType.SAMPLING;
    buildMessages( inAttachMode, sampling );
  }

  private void buildMessages( boolean inAttachMode, boolean sampling )
  {
    List messages = new ArrayList();

    // The array note is added when isAgentIdle() returned false.
    if (!inAttachMode) {
        messages.add( warningText );
    }
    if( sampling )
    {
      messages.add( "Allocation call stacks are only approximate when sampling is used. Use instrumentation for exact call stacks." );
    }

    // An empty list is passed through as is when neither condition holds.
    showMessages( messages );
  }
}
