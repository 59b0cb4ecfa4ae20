/*
 * Shows the current blocking and waiting recording thresholds in microseconds, with a link that
 * fires the main window's threshold action. Values arrive by two routes. ThresholdData events
 * pushed by the session are applied on the Swing event thread. refresh2 reads the values from the
 * session configuration and also hides the link while a snapshot is opening. The constructor
 * registers the panel for ThresholdData, and addListener separately registers it as a session
 * listener.
 */
package com.zendeno.frontend.monitor.labels;

import com.welneria.framework.gui.BaselinePanel;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.GuiUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.comm.messages.ThresholdData;
import com.zendeno.core.comm.events.ContentElement;
import com.zendeno.core.comm.events.DataEvent;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ThresholdPanel extends BaselinePanel implements ContentElement
{
    private JLabel thresholdLabel;
    private StyledLabel statusLabel;
    private HyperlinkButton changeLink;
    private MainWindow frontend;
    public static final String CHANGE_LINK_NAME = "changeRecordingThresholdLabel";

    public ThresholdPanel( MainWindow frontend )
    {
        this.frontend = frontend;
        setOpaque( false );
        frontend.getSession().register( ThresholdData.class, this );
        thresholdLabel = new JLabel( FrontendMessages.getMessage( "recording.thresholds.label" ) );
        thresholdLabel.setOpaque( false );
        statusLabel = new StyledLabel();
        // The link only forwards its event to the action held by the main window, so that action
        // decides what changing the thresholds does.
        changeLink = new HyperlinkButton( "[" + FrontendMessages.getMessage( "change.link.label" ) + "]", new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                frontend.getThresholdAction().actionPerformed( e );
            }
        } );
        changeLink.setName( CHANGE_LINK_NAME );

        // MigLayout hidemode 3 removes invisible components from the layout, so hiding the change
        // link in refresh2 also frees its space.
        setLayout( new MigLayout( "insets 0, hidemode 3", "[]" ) );
        add( thresholdLabel );
        add( statusLabel );
        add( changeLink );
    }

    @Override
    protected JComponent getBaselineComponent()
    {
        return thresholdLabel;
    }

    @Override
    public void profilingDataAvailable( final DataEvent e )
    {
        // The update is deferred to the Swing event thread because the label is a Swing component;
        // the cast inside assumes the event carries ThresholdData.
        SwingUtilities.invokeLater( () ->
        {
            ThresholdData data = (ThresholdData)e.getData();
            int blocking = data.getBlockingThreshold();
            int waiting = data.getWaitingThreshold();
            showBlockingTimes( blocking, waiting );
        } );
    }

    public void refresh2()
    {
        SessionConfig lastConf = frontend.getSessionConf();
        // Without a session configuration the status text keeps its previous value, and only the
        // link visibility is updated.
        if( lastConf != null )
        {
            int blocking = lastConf.getBlockingMicros();
            int waiting = lastConf.getWaitingMicros();
            showBlockingTimes( blocking, waiting );
        }
        changeLink.setVisible( !frontend.getSession().isSnapshotOpening() );
    }

    private void showBlockingTimes( int blocking, int waiting )
    {
        // Both values go into one localized message with bold arguments. For example, blocking
        // 1000 and waiting 500 each become the application's formatted number followed by a space
        // and µs.
        StyledLabelBuilder.setStyledText( statusLabel, FrontendMessages.getBoldArgumentsFormat( "0.blocking.1.waiting.label", formatMicros( blocking ), formatMicros( waiting ) ) );
    }

    private String formatMicros( int micros )
    {
        return FrontendApplication.formatNumber( micros ) + " µs";
    }

    @Override
    public int getBaseline( int width, int height )
    {
        // Baseline alignment uses the threshold label, the same component that
        // getBaselineComponent returns.
        return GuiUtils.getBaselineSafe( thresholdLabel, width, height );
    }

    public void addListener()
    {
        frontend.getSession().registerListener( this );
    }
}
