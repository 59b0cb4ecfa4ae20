/*
 * Filter panel of the connection leak view. It offers an all-states option plus one option per
 * event state name, explains the view with the leak threshold in readable units, and names its
 * help topic. Every parent-view lookup returns the owning view cast to ConnectionLeaksView.
 */
package com.zendeno.frontend.connectionleaks;

import com.welneria.framework.gui.HelpTopic;
import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.agent.probe.ProbeMetaData2;
import com.zendeno.agent.probe.apache5.JdbcProbe;
import com.zendeno.agent.probe.structures.EventWriteContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.DockableView;
import com.zendeno.frontend.display.base.FilterSettings;
import com.zendeno.frontend.windows.display.table.TableView;

import java.util.ArrayList;
import java.util.List;

public class VirtualConnectionsView extends ConsolidationPanel
{
   @Override
   protected HelpTopic getHelpTopic()
   {
      return HelpTopic.of("open_connections");
   }


   public VirtualConnectionsView(ConnectionLeaksView p_parentView)
   {
      super(p_parentView);
   }


   /**
    * Picks the largest unit with a nonzero whole part and truncates. 2,500,000 µs gives 2 with the
    * seconds message, 1,500 µs gives 1 with the milliseconds message, and 999 µs or zero stays in
    * microseconds.
    */
   public static String getThresholdText()
   {
      StringBuilder sb = new StringBuilder();
      long microSec = JdbcProbe.leakThresholdMicros;
      if (microSec / 1000 / 1000 > 0)
         sb.append(microSec / 1000 / 1000).append(" ").append(FrontendMessages.getMessage("resolution.seconds"));
      else if (microSec / 1000 > 0)
         sb.append(microSec / 1000).append(" ").append(FrontendMessages.getMessage("resolution.milliseconds"));
      else
         sb.append(microSec).append(" ").append(FrontendMessages.getMessage("resolution.microseconds"));
      return sb.toString();
   }


   @Override
   public String getShowLabel()
   {
      return FrontendMessages.getMessage("virtual.connections.show.label");
   }


   protected FilterOption[] getFilterOptions()
   {
      // Options are rebuilt from the probe's first special event metadata on each call; with three
      // state names the values are 0, 10, 11 and 12.
      ProbeMetaData2 metaData = getSettings().getAgentProbe();
      List<FilterOption> result = new ArrayList<>();
      result.add(new FilterOption(FrontendMessages.getMessage("filter.state.all"), 0));
      String[] stateNames = ((EventWriteContext) metaData.getSpecialEventMetaData().get(0)).getStateNames();
      // state filter values start at 10, 0 stands for all states
      for (int i = 0; i < stateNames.length; i++)
         result.add(new FilterOption(stateNames[i], 10 + i));
      return result.toArray(new FilterOption[0]);
   }


   @Override
   public String getSettingsKey()
   {
      return "showVirtualConnections";
   }


   @Override
   protected void addDescription()
   {
      StringBuilder sb = new StringBuilder();
      // The threshold text fills the {0} placeholder.
      sb.append(FrontendMessages.buildHtml("jdbc.probe.open.virtual.connections", "This view shows all " +
         "<b>virtual</b> connections that have been open for more than {0,comment:time with unit}. " +
         "Virtual connections are what you get from connection pools and block a <b>physical</b> " +
         "connection until they are closed.<p>Connections of type \"Unclosed collected\" are definite leaks " +
         "while \"Unclosed\" connections are strong candidates.</p>").format(getThresholdText()));
      add(new HtmlLabel(sb.toString()), "spanx, wrap para");
   }


   @Override
   protected AbstractLeakView getParentView()
   {
      return getLeaksView();
   }


   @Override
   protected TableView getTableView()
   {
      return getLeaksView();
   }


   @Override
   protected DockableView getDockableView()
   {
      return getLeaksView();
   }


   @Override
   protected FilterSettings[] getFilterSettings()
   {
      return getFilterOptions();
   }


   /**
    * The cast holds because the only constructor takes a ConnectionLeaksView and hands it to the
    * base class.
    */
   protected ConnectionLeaksView getLeaksView()
   {
      return (ConnectionLeaksView) super.getParentView();
   }
}
