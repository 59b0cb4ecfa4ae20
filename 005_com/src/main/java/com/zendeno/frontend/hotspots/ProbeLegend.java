/*
 * Builds the hot-spot legend for a probe view. It keeps the entries of the base legend, then adds
 * one icon entry that depends on whether the probe definition is asynchronous, and finally an
 * entry for directly executed operations whose text names the other kind. The asynchronous and
 * deferred entries use the same icon, so only their captions and help texts tell them apart.
 */
package com.zendeno.frontend.hotspots;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.calltree.legend.TypedIconNode;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.view.base.hotspots.HotSpotLegend;
import com.zendeno.frontend.probes2.ProbeMessages;

public class ProbeLegend extends HotSpotLegend
{
    public ProbeLegend(BaseHotSpotView view)
    {
        super(view);
    }

    @Override
    public void addLegendEntries(LegendSection builder)
    {
        super.addLegendEntries(builder);

        // The flag comes from the probe configuration of the view. The cast relies on the legend
        // having been created with a BaseHotSpotView, which the constructor requires.
        boolean async = ((BaseHotSpotView) getView()).getProbeConfig().getProbeDef().isAsync();
        LegendEntry entry;
        if (async)
        {
            entry = LegendEntry.ofIcon(new TypedIconNode(NodeIcons.asyncIcon), ProbeMessages.getString("legend.async.operation"),
                    ProbeMessages.html("legend.async.operation.hotspots", "This icon is shown directly below the hot spot for " +
                            "operations that were not executed synchronously on the thread they are recorded for.<p>The backtraces " +
                            "show where the operations were triggered, not where they were actually executed. The time is measured from " +
                            "the triggering until the result arrives and is recorded in waiting state.</p>"));
        }
        else
        {
            entry = LegendEntry.ofIcon(new TypedIconNode(NodeIcons.asyncIcon), ProbeMessages.getString("legend.deferred.operation"),
                    ProbeMessages.html("legend.deferred.operation.hotspots", "This icon is shown directly below the hot spot for " +
                            "operations that were deferred to a \"flush\" phase.<p>The backtraces show where the operations were triggered, " +
                            "not where they were actually executed. The actual backtraces would not be interesting because they are not related to " +
                            "your programming logic.</p>"));
        }
        builder.addEntry(entry);
        // The help text is a message pattern with two arguments. The first picks a word by choice,
        // 0 for async and 1 for deferred, so an asynchronous probe passes 0. The second is HTML
        // for the async icon, so the text can show the icon used by the entry added above.
        builder.addEntry(LegendEntry.ofIcon(new TypedIconNode(NodeIcons.syncIcon), ProbeMessages.getString("legend.direct.operation"),
                ProbeMessages.buildHtml("legend.direct.operation.hotspots", "This icon is shown directly below the hot spot for " +
                        "operations that were executed synchronously and contains backtraces for the hot spot.<p>This probe also handles " +
                        "{0,choice,0#async|1#deferred} operations that are shown under a {1,comment:icon} different container node.</p>").
                        format(async ? 0 : 1, SwingLafUtils.iconHtml(NodeIcons.asyncIcon))));
    }
}
