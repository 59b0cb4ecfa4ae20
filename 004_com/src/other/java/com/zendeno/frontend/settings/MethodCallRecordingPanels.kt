/*
 * Builds a Swing panel of colored tags that sum up the strengths and drawbacks of one method call
 * recording type, each tag with an HTML tooltip. createPanel asks getFeatures for the items of the
 * given type. getFeatures fills a FeatureListBuilder through buildFeatures, and each resulting
 * FeatureItem then adds its own components to the panel in addTo. The TooltipMode given to
 * createPanel is passed on to every item, so the caller decides how tooltips are attached. A
 * wrapping layout plus a width cap in setBounds make the tags flow onto more lines rather than
 * widening the container.
 */
package com.zendeno.frontend.settings

import com.welneria.framework.gui.GuiUtils
import com.welneria.framework.gui.TagLabel
import com.welneria.framework.gui.WrapLayout
import com.zendeno.core.config.recording.MethodCallRecordingType
import com.zendeno.frontend.FrontendMessages
import com.zendeno.frontend.FrontendMessages.html
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.math.min

@JvmField
val tradeOffsNote: String = html("method.call.recording.description", "There are important trade-offs to be considered. Check out the <a href=\"zendeno.methodCallRecording\">in-depth explanation</a> in the documentation.")

/**
 * The panel is filled once, at construction, so its items stay fixed for the recording type it was
 * created with.
 */
fun createPanel(methodCallRecordingType: MethodCallRecordingType, tooltipMode: TooltipMode): JPanel =
        object : JPanel(WrapLayout(3, 6, 6)) {
            init {
                isDoubleBuffered = false
                // Not opaque, so the parent's background shows between the tags.
                isOpaque = false

                // Items are added in the order getFeatures lists them, and that order is the
                // visual order of the tags.
                getFeatures(methodCallRecordingType).forEach { it.addTo(this, tooltipMode) }
                // Marks the panel for an enclosing MigLayout, because wrapping makes the panel's
                // height depend on the width it is given.
                putClientProperty("migLayout.dynamicAspectRatio", true)
            }

            // Never become wider than the parent so that the tags wrap
            override fun setBounds(x: Int, y: Int, width: Int, height: Int) {
                // Example: if the parent is 400 wide and the layout offers 600, the panel gets 400
                // and the WrapLayout wraps the tags into more rows. With no parent yet, the
                // requested width is kept.
                super.setBounds(x, y, min(width, parent?.width ?: width), height)
            }
        }

/**
 * Maps each supported type to a fixed list of tagged items and throws IllegalArgumentException,
 * naming the constant, for any other value. Tag labels come from FrontendMessages by key. Tooltips
 * come from html with their own key and English text, so a label key such as low.overhead.tag can
 * be shared between both sampling types while each keeps a separate tooltip.
 */
private fun getFeatures(methodCallRecordingType: MethodCallRecordingType): List<FeatureItem> {
    return when (methodCallRecordingType) {
        // Instrumentation gets three positive and two neutral tags, and no negative ones.
        MethodCallRecordingType.INSTRUMENTATION -> buildFeatures {
            addTagged(FrontendMessages.getString("all.features.tag"), TagType.POSITIVE,
                    html("instrumentation.all.features.tag",
                            "With instrumentation, all features in ZendeNo are available. With sampling, some views\n                    that rely on tracking method entry and exit, such as the outlier detection, are not available."))
            addTagged(FrontendMessages.getString("invocation.counts.tag"), TagType.POSITIVE,
                    html("instrumentation.invocation.counts.tag",
                            "Only instrumentation can collect how often a method was called, \n                    because it tracks method entry and exit. Sampling can only measure invocation times."))
            addTagged(FrontendMessages.getString("io.bound.ideal.tag"), TagType.POSITIVE,
                    html("instrumentation.io.bound.ideal.tag",
                            "When profiling an application with many database calls, most of the time is spent in the \n                    I/O thread state and instrumentation typically adds little overhead while producing more insight \n                    than sampling."))
            addTagged(FrontendMessages.getString("cpu.bound.careful.tag"), TagType.NEUTRAL,
                    html("instrumentation.cpu.bound.careful.tag",
                            "Instrumentation adds new methods calls into the bytecode of profiled classes.\n                    Many methods that the hotspot compiler would inline are now more significant. This can be countered \n                    by only instrumenting high-level methods, but it can be difficult to get it right so that the results \n                    are not skewed. The overhead detection of ZendeNo can help with that after some runs."))
            addTagged(FrontendMessages.getString("adjust.filters.tag"), TagType.NEUTRAL,
                    html("instrumentation.adjust.filters.tag",
                            "Instrumenting all methods in CPU bound code can introduce large overhead. By profiling \n                    less classes with more restrictive call tree filters, the overhead is reduced. In contrast,\n                    the overhead of sampling does not depend much on your call tree filters."))
        }
        // Sampling gets three positive tags and one negative tag.
        MethodCallRecordingType.SAMPLING -> buildFeatures {
            addTagged(FrontendMessages.getString("low.overhead.tag"), TagType.POSITIVE,
                    html("sampling.low.overhead.tag",
                    "In contrast to instrumentation, overhead is low and does not depend significantly on your \n                    call tree filters."))
            addTagged(FrontendMessages.getString("cpu.hotspots.ideal.tag"), TagType.POSITIVE,
                    html("sampling.cpu.hotspots.ideal.tag",
                            "If you are primarily interested in finding CPU hot spots, sampling is the preferred mode.\n                    In contrast to async sampling, full sampling can show you wall clock times and call trees \n                    for waiting, blocking and net I/O thread states.\n                    <p>However, there are no invocation counts and only methods that take longer than the sampling \n                    period or methods that are called frequently are captured by sampling.</p>"))
            addTagged(FrontendMessages.getString("cpu.better.accuracy.tag"), TagType.POSITIVE,
                    html("sampling.cpu.better.accuracy.tag",
                    "Measured times are more accurate than with instrumentation, but suffer from the bias that \n                    stacks are collected at safe-points. Unless you profile highly multi-threaded CPU bound code, \n                    this is likely not a significant effect."))
            addTagged(FrontendMessages.getString("not.all.features.tag"), TagType.NEGATIVE,
                    html("sampling.not.all.features.tag",
                    "Some features in the ZendeNo UI such as invocation counts in call trees and the outlier detection \n                    are only available for instrumentation."))
        }
        // Async sampling gets three positive and three negative tags.
        MethodCallRecordingType.ASYNC_SAMPLING -> buildFeatures {
            addTagged(FrontendMessages.getString("low.overhead.tag"), TagType.POSITIVE, html("async.low.overhead.tag",
                    "In contrast to instrumentation, overhead is very low and does not depend significantly on your \n                    call tree filters."))
            addTagged(FrontendMessages.getString("cpu.best.accuracy.tag"), TagType.POSITIVE, html("async.cpu.best.accuracy.tag",
                    "Async sampling measures times more accurately than sampling because it can inspect call \n                    stacks at arbitrary times and does suffer from safe-point bias. However, this effect is mainly \n                    significant for highly multi-threaded CPU bound code."))
            addTagged(FrontendMessages.getString("native.sampling.tag"), TagType.POSITIVE, html("async.native.sampling.tag",
                    "For async tracking, the underlying technical mechanism has access to the native call \n                    stack and you can optionally record it in ZendeNo."))
            addTagged(FrontendMessages.getString("only.cpu.times.tag"), TagType.NEGATIVE, html("async.only.cpu.times.tag",
                    "Only the running thread state is measured in the CPU views, other thread states are only available for probes. \n                    If you are interested in wall clock times, async sampling is not suitable."))
            addTagged(FrontendMessages.getString("not.all.features.tag"), TagType.NEGATIVE, html("async.not.all.features.tag",
                    "Some features in the ZendeNo UI such as invocation counts in call trees and the outlier detection \n                    are only available for instrumentation."))
            addTagged(FrontendMessages.getString("experimental.api.tag"), TagType.NEGATIVE, html("async.experimental.api.tag",
                    "The required API in the HotSpot-JVM is experimental and unsupported so profiling might not be as stable.\n                    Sometimes, call stacks cannot be retrieved or miss some frames."))
        }
        else -> throw IllegalArgumentException(methodCallRecordingType.name)
    }
}

/**
 * Each call creates a new builder, runs the block with the builder as receiver, and returns that
 * builder's list, so no list is shared between calls.
 */
private fun buildFeatures(block: FeatureListBuilder.() -> Unit): List<FeatureItem> =
        FeatureListBuilder().apply(block).items

/**
 * Receiver for the buildFeatures block. It keeps items in the order the add calls are made.
 */
private class FeatureListBuilder {

    val items = mutableListOf<FeatureItem>()

    /**
     * Plain text is stored as one item but is rendered word by word in PlainFeatureItem.addTo.
     */
    fun addText(text: String) {
        items += PlainFeatureItem(text)
    }

    fun addTagged(text: String, tagType: TagType, tooltip: String) {
        items += TaggedFeatureItem(text, tagType, tooltip)
    }
}

/**
 * Holds the display text, while each subclass decides in addTo which components it adds to the
 * panel.
 */
private abstract class FeatureItem(val text: String) {

    abstract fun addTo(panel: JPanel, tooltipMode: TooltipMode)
}

private class TaggedFeatureItem(text: String, val tagType: TagType, val tooltip: String) : FeatureItem(text) {

    override fun addTo(panel: JPanel, tooltipMode: TooltipMode) {
        // Uses the dark color when the Darcula look and feel is active and the normal color
        // otherwise.
        val tagLabel = TagLabel(text, if (GuiUtils.isDarculaLaf()) tagType.darkColor else tagType.color)
        // The tooltip is attached through the caller's mode before the label is added to the
        // panel.
        tooltipMode.applyTooltip(tooltip, tagLabel)
        panel.add(tagLabel)
    }
}

private class PlainFeatureItem(text: String) : FeatureItem(text) {

    override fun addTo(panel: JPanel, tooltipMode: TooltipMode) {
        // Each word becomes its own JLabel so the wrapping layout can break lines between words.
        // Empty pieces from repeated spaces are dropped, so "a  b" yields two labels, not three.
        for (word in text.split(" ").filter { it.isNotEmpty() }) {
            panel.add(JLabel(word))
        }
    }
}
