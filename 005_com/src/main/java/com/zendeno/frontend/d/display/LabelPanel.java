/*
 * Statistics panel showing one centered label with the not-available icon, whose text can be
 * replaced later through setText.
 */
package com.zendeno.frontend.d.display;

import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.statistics.ui.StatisticsPanel;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class LabelPanel<F extends ActiveViewHolder>
    extends StatisticsPanel<F>
{
    private final JLabel label;

    public LabelPanel( ViewPanel<F> viewPanel )
    {
        this( "", viewPanel );
    }

    public LabelPanel( String text, ViewPanel<F> viewPanel )
    {
        super( viewPanel );

        setLayout( new MigLayout( "fill" ) );

        label = new JLabel( text );
        label.setIcon( DetailColumn.notAvailableIcon );
        // The fill constraint makes the layout cell span the panel, so 50% alignment on both axes
        // centers the label.
        add( label, "align 50% 50%" );
    }

    public void setText( String text )
    {
        label.setText( text );
    }
}
