/*
 * Builds a small Swing panel of colored tags that sums up the pros and cons of one probe mode.
 * createPanel asks buildBlocks for an ordered list of InfoBlock objects. buildBlocks fills that
 * list by running a lambda against a fresh BlockBuilder in buildWith. Each block then adds its own
 * components to the panel, and the TooltipMode decides how tag tooltips are attached.
 * tradeOffsNote is a separate text with a help link that callers can show beside the panel.
 */
@file:JvmName("RecordingModeHelp")

package com.zendeno.frontend.dialogs

import com.welneria.framework.gui.GuiHelper
import com.welneria.framework.gui.WrappingFlowLayout
import com.zendeno.core.request.ProbeMode

import javax.swing.JPanel

@JvmField
val tradeOffsNote: String = "There are important trade-offs to be considered. Check out the ${GuiHelper.createHelpLink("in-depth explanation", "zendeno.methodCallRecording")} in the documentation."

/**
 * Creates a panel that explains the trade-offs of the given method call recording type.
 */
fun createPanel(methodCallRecordingType: ProbeMode, tooltipMode: TooltipMode): JPanel {
    // An anonymous subclass is used so that setBounds can be overridden below; the blocks are
    // added inside init, so the panel is complete when createPanel returns.
    return object : JPanel(WrappingFlowLayout(3, 6, 6)) {
        init {
            setDoubleBuffered(false)
            // Not opaque, so the parent's background shows through between the tags.
            setOpaque(false)
            // Blocks are added in list order, so the tags appear in the order buildBlocks declares
            // them; an unsupported mode throws here, before any panel is returned.
            buildBlocks(methodCallRecordingType).forEach { it.addTo(this, tooltipMode) }
            // This only sets a client property under a MigLayout key; it has an effect only if the
            // enclosing layout reads that key.
            putClientProperty("migLayout.dynamicAspectRatio", true)
        }

        // never wider than the parent, so that the tags wrap
        override fun setBounds(x: Int, y: Int, w: Int, h: Int) {
            // Before the panel has a parent, the requested width is used unchanged. Example: if
            // the parent is 400 wide and 600 is requested, the width is clamped to 400 and the
            // flow layout wraps the tags into more rows.
            val parentWidth = if (parent != null) parent.width else w
            super.setBounds(x, y, Math.min(w, parentWidth), h)
        }
    }
}

/**
 * Maps each mode to a fixed, ordered list of tags. Any mode other than the three handled here
 * makes the else branch throw IllegalArgumentException carrying the mode's name.
 */
private fun buildBlocks(methodCallRecordingType: ProbeMode): List<InfoBlock> {
    when (methodCallRecordingType) {
        // The tooltip texts keep the "\n" and the leading spaces of the source literals; how that
        // whitespace shows depends on the TooltipMode used.
        ProbeMode.INSTRUMENTATION -> return buildWith { b ->
            b.addTag("All features", TagStyle.POSITIVE, "With instrumentation, all features in ZendeNo are available. With sampling, some views\n" +
                    "                    that rely on tracking method entry and exit, such as the outlier detection, are not available.")
            // POSITIVE, NEUTRAL and NEGATIVE only choose the tag colors through TagStyle; the
            // label text and tooltip are independent of the style.
            b.addTag("Invocation counts", TagStyle.POSITIVE, "Only instrumentation can collect how often a method was called, \n" +
                    "                    because it tracks method entry and exit. Sampling can only measure invocation times.")
            b.addTag("Ideal for I/O bound code", TagStyle.POSITIVE, "When profiling an application with many database calls, most of the time is spent in the \n" +
                    "                    I/O thread state and instrumentation typically adds little overhead while producing more insight \n" +
                    "                    than sampling.")
            b.addTag("Careful with CPU bound code", TagStyle.NEUTRAL, "Instrumentation adds new methods calls into the bytecode of profiled classes.\n" +
                    "                    Many methods that the hotspot compiler would inline are now more significant. This can be countered \n" +
                    "                    by only instrumenting high-level methods, but it can be difficult to get it right so that the results \n" +
                    "                    are not skewed. The overhead detection of ZendeNo can help with that after some runs.")
            b.addTag("Adjust call tree filters", TagStyle.NEUTRAL, "Instrumenting all methods in CPU bound code can introduce large overhead. By profiling \n" +
                    "                    less classes with more restrictive call tree filters, the overhead is reduced. In contrast,\n" +
                    "                    the overhead of sampling does not depend much on your call tree filters.")
        }

        ProbeMode.SAMPLING -> return buildWith { b ->
            b.addTag("Low overhead", TagStyle.POSITIVE, "In contrast to instrumentation, overhead is low and does not depend significantly on your \n" +
                    "                    call tree filters.")
            // This tooltip contains a literal <br>; in SWING mode the text is prefixed with
            // <html>, so it renders as a line break there.
            b.addTag("Ideal for finding CPU hot spots", TagStyle.POSITIVE, "If you are primarily interested in finding CPU hot spots, sampling is the preferred mode.\n" +
                    "                    In contrast to async sampling, full sampling can show you wall clock times and call trees \n" +
                    "                    for waiting, blocking and net I/O thread states.<br>\n" +
                    "                    However, there are no invocation counts and only methods that take longer than the sampling \n" +
                    "                    period or methods that are called frequently are captured by sampling.")
            b.addTag("Better accuracy for CPU times", TagStyle.POSITIVE, "Measured times are more accurate than with instrumentation, but suffer from the bias that \n" +
                    "                    stacks are collected at safe-points. Unless you profile highly multi-threaded CPU bound code, \n" +
                    "                    this is likely not a significant effect.")
            // The same text is repeated for async sampling below, so changing one does not change
            // the other.
            b.addTag("Not all features", TagStyle.NEGATIVE, "Some features in the ZendeNo UI such as invocation counts in call trees and the outlier detection \n" +
                    "                    are only available for instrumentation.")
        }

        ProbeMode.ASYNC_SAMPLING -> return buildWith { b ->
            b.addTag("Low overhead", TagStyle.POSITIVE, "In contrast to instrumentation, overhead is very low and does not depend significantly on your \n" +
                    "                    call tree filters.")
            b.addTag("Best accuracy for CPU times", TagStyle.POSITIVE, "Async sampling measures times more accurately than sampling because it can inspect call \n" +
                    "                    stacks at arbitrary times and does suffer from safe-point bias. However, this effect is mainly \n" +
                    "                    significant for highly multi-threaded CPU bound code.")
            b.addTag("Native sampling", TagStyle.POSITIVE, "For async tracking, the underlying technical mechanism has access to the native call \n" +
                    "                    stack and you can optionally record it in ZendeNo.")
            b.addTag("Only CPU times", TagStyle.NEGATIVE, "Only the running thread state is measured in the CPU views, other thread states are only available for probes. \n" +
                    "                    If you are interested in wall clock times, async sampling is not suitable.")
            b.addTag("Not all features", TagStyle.NEGATIVE, "Some features in the ZendeNo UI such as invocation counts in call trees and the outlier detection \n" +
                    "                    are only available for instrumentation.")
            // This is the last tag in the list, so it appears at the end of the wrapped row order.
            b.addTag("Experimental HotSpot-API", TagStyle.NEGATIVE, "The required API in the HotSpot-JVM is experimental and unsupported so profiling might not be as stable.\n" +
                    "                    Sometimes, call stacks cannot be retrieved or miss some frames.")
        }

        else -> throw IllegalArgumentException(methodCallRecordingType.name)
    }
}

/**
 * Creates a new builder for every call, so lists from different modes never share entries. The
 * caller gets the builder's own list, not a copy.
 */
private fun buildWith(block: (BlockBuilder) -> Unit): List<InfoBlock> {
    val builder = BlockBuilder()
    block(builder)
    return builder.blocks
}
