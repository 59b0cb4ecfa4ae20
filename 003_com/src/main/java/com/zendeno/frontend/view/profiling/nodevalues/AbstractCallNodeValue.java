/*
 * Base for values computed over a set of call-tree nodes, holding the node source, settings,
 * display format and scale. getKey builds a string identity from the format and the percentage
 * flag, and getComputation asks the subclass for a fresh request. fetchSamples gets thread samples
 * in one of two ways. With a live target it runs a synchronous SampleCommand. Without a target, or
 * for a JFR dump, it builds them from stored sample data through a per-frame filter.
 */
package com.zendeno.frontend.view.profiling.nodevalues;

import com.zendeno.core.access.DumpFormat;
import com.zendeno.core.access.ProfilingTarget;
import com.zendeno.core.access.commands.SampleCommand;
import com.zendeno.core.access.data.ThreadSamples;
import com.zendeno.core.model.ClassDescriptor2;
import com.zendeno.core.model.MethodRef;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.ui.common.ValueComputation;
import com.zendeno.frontend.ui.common.ValueFormatter;
import com.zendeno.frontend.ui.common.ValueSource;
import com.zendeno.frontend.ui.common.display.DataType;
import com.zendeno.frontend.view.profiling.calltree.CallTreeNode;
import com.zendeno.views.options.Scale;

public abstract class AbstractCallNodeValue implements ValueSource {

    private final NodeSource context;
    private NodeValueSettings settings;
    private DataType format;
    private Scale scale;

    public AbstractCallNodeValue(NodeSource context, NodeValueSettings settings, DataType format, Scale scale) {
        this.context = context;
        this.settings = settings;
        this.format = format;
        this.scale = scale;
    }

    public abstract NodeValueComputation createRequest();

    protected NodeValueSettings getSettings() {
        return settings;
    }

    @Override
    public Object getKey() {
        // Two values with the same format and percentage setting produce the same key, unless a
        // subclass appends more in appendTo.
        StringBuilder buf = new StringBuilder();
        appendTo(buf);
        return buf.toString();
    }

    protected void appendTo(StringBuilder builder) {
        builder.append(format);
        builder.append(shouldShowPercent());
    }

    protected boolean shouldShowPercent() {
        return settings.isPercentageMode();
    }

    protected boolean isJfrProfile() {
        return settings.getFrontendSession().getConnection().getFormat() == DumpFormat.JFR;
    }

    public ThreadSamples fetchSamples() {
        FrontendSession session = settings.getFrontendSession();
        ProfilingTarget request = settings.getTarget();
        // A JFR connection always takes the local path, even when a target is set.
        if (request != null && !isJfrProfile()) {
            return session.getCommandExecutor().executeSync(
                    request,
                    new SampleCommand(context.getNodeList()),
                    ThreadSamples.class);
        } else {
            // Rebuilds samples for the node source's thread from the settings' sample data, with
            // skip flags taken from the overridable hooks below.
            return new ThreadSamples(
                    settings.getSampleData(),
                    context.getThreadRef(),
                    skipsClasses(),
                    skipsMethods(),
                    frame -> {
                        // A frame passes only when its method and class resolve, filtering is
                        // enabled, and CallTreeNode.isIncluded accepts the class at the frame's
                        // line. With filtering off the filter returns false for every frame.
                        MethodRef method = session.getMethodRegistry().getMethod(frame.getMethodId());
                        if (method == null) {
                            return false;
                        }
                        ClassDescriptor2 clazz = method.getClassDescriptor();
                        if (clazz == null) {
                            return false;
                        }
                        return settings.isFilteringEnabled() && CallTreeNode.isIncluded(clazz, frame.getLineNumber());
                    }
            );
        }
    }

    protected boolean skipsClasses() {
        return false;
    }

    protected boolean skipsMethods() {
        return false;
    }

    public String formatValue(long value) {
        StringBuilder buf = new StringBuilder();
        ValueFormatter.appendValue(buf, value, format, scale);
        return buf.toString();
    }

    @Override
    public ValueComputation getComputation() {
        // A new request is created on every call.
        return createRequest();
    }
}
