/*
 * Builds the display text for monitors and threads in the monitor views. A monitor's text combines
 * its object's class name with its id. A thread's text combines its name and group, either plain
 * or as styled-label markup. Each method looks names up through the FrameContext it is given and
 * falls back to placeholder text when the lookup finds nothing.
 */
package com.zendeno.frontend.monitor.labels;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.events.MonitorEntry;
import com.zendeno.core.events.MonitorState;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrameContext;

public class MonitorLabels
{
    private MonitorLabels()
    {
    }

    /**
     * Produces two lines joined by a newline: the localized monitor label followed by the object
     * description, then the localized id label followed by the numeric id.
     */
    public static String describeMonitor( FrameContext ui, MonitorEntry ml )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( FrontendMessages.getMessage( "class.monitor.label" ) );
        sb.append( " " );
        sb.append( describeObject( ui, ml ) );
        sb.append( "\n" );
        sb.append( FrontendMessages.getMessage( "monitor.id.label" ) );
        sb.append( " " );
        sb.append( ml.getId() );
        return sb.toString();
    }

    public static String describeObject( FrameContext ui, MonitorEntry ml )
    {
        // A parked entry with zero duration has an empty description, so describeMonitor's first
        // line is then just the label and a trailing space.
        if( ml.getState() == MonitorState.PARKED && ml.getDuration() == 0 )
        {
            return "";
        }
        ClassRecord classDesc = ui.getClassDesc( ml.getObjectId() );
        // An object whose class was not recorded is shown as the localized placeholder inside
        // angle brackets instead of a class name.
        if( classDesc == null )
        {
            return "<" + FrontendMessages.getMessage( "unrecorded.object.label" ) + ">";
        }
        return classDesc.getDisplayName();
    }

    public static String describeThread( FrameContext ui, long threadId, boolean styled )
    {
        // Id 0 stands for no thread and yields empty text. MonitorViewBase relies on this when it
        // relabels nodes whose label is blank.
        if( threadId == 0 )
        {
            return "";
        }
        ThreadInfo2 threadInfo = (ThreadInfo2)ui.getThreadRegistry().get( threadId );
        if( threadInfo == null )
        {
            return "<unknown>";
        }
        StringBuilder sb = new StringBuilder();
        // Styled mode escapes the name for styled-label markup and opens a brace-delimited span
        // for the group. Plain mode separates name and group with a space, so name main and group
        // system give "main [system]".
        if( styled )
        {
            sb.append( StyledLabelUtil.escape( threadInfo.getThreadName() ) );
            sb.append( " {" );
        }
        else
        {
            sb.append( threadInfo.getThreadName() );
            sb.append( ' ' );
        }
        sb.append( "[" );
        sb.append( StyledLabelUtil.escape( threadInfo.getGroupName() ) );
        sb.append( ']' );
        if( styled )
        {
            // Closes the span with a gray foreground annotation, so styled output reads name
            // {[group]:f:(128,128,128)}.
            sb.append( ":f:(128,128,128)}" );
        }
        return sb.toString();
    }
}
