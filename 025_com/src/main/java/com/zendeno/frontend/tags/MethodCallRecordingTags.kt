/*
 * Top-level entry points that choose and build the tag list for a recording mode. The
 * @file:JvmName annotation exposes them to Java as static members of MethodCallRecordingTags.
 */
@file:JvmName("MethodCallRecordingTags")

package com.zendeno.frontend.tags

import com.welneria.framework.gui.WrapLayout
import com.zendeno.core.calltree.request.MethodCallRecordingType as ProfilingMode
import com.zendeno.frontend.FrontendMessages
import javax.swing.JPanel

@JvmField
val description: String = FrontendMessages.getHtml(
    "method.call.recording.description",
    "There are important trade-offs to be considered. Check out the <a href=\"zendeno.methodCallRecording\">" +
    "in-depth explanation</a> in the documentation."
)

fun createPanel(methodCallRecordingType: ProfilingMode, tooltipMode: TooltipMode): JPanel {
    val layout = WrapLayout(3, 6, 6)
    return TagPanel(methodCallRecordingType, tooltipMode, layout)
}

/**
 * Any other constant of the recording-type enum throws IllegalArgumentException, with the
 * constant's name as the message.
 */
internal fun tagsFor(methodCallRecordingType: ProfilingMode): List<Tag> =
    when (methodCallRecordingType) {
        ProfilingMode.INSTRUMENTATION -> buildTags(InstrumentationTags::addTags)
        ProfilingMode.SAMPLING -> buildTags(SamplingTags::addTags)
        ProfilingMode.ASYNC_SAMPLING -> buildTags(AsyncSamplingTags::addTags)
        else -> throw IllegalArgumentException(methodCallRecordingType.name)
    }

/**
 * Runs the block on a fresh builder and returns that builder's list. Every call creates new Tag
 * objects, so two panels never share tag instances.
 */
private fun buildTags(block: TagListBuilder.() -> Unit): List<Tag> {
    val builder = TagListBuilder()
    builder.block()
    return builder.tags
}
