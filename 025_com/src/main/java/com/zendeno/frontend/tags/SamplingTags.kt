/*
 * Supplies the tags shown for plain sampling. addTags appends three POSITIVE entries followed by
 * one NEGATIVE entry to a TagListBuilder. Each entry pairs a message-key label with an HTML
 * tooltip under a sampling-prefixed key. The label keys for low overhead and missing features are
 * shared with AsyncSamplingTags.
 */
package com.zendeno.frontend.tags

import com.zendeno.frontend.FrontendMessages

/**
 * Stateless singleton. tagsFor selects its addTags for the SAMPLING mode.
 */
object SamplingTags {

    fun addTags(tags: TagListBuilder) {
        // Append order fixes the left-to-right order of the tags in TagPanel.
        tags.addTag(
            FrontendMessages.getMessage("low.overhead.tag"),
            TagType.POSITIVE,
            FrontendMessages.getHtml(
                "sampling.low.overhead.tag",
                "In contrast to instrumentation, overhead is low and does not depend significantly on your \n" +
                "                    call tree filters."
            )
        )
        // This inline tooltip includes its own <p> paragraph markup, which getHtml receives as
        // part of the HTML text.
        tags.addTag(
            FrontendMessages.getMessage("cpu.hotspots.ideal.tag"),
            TagType.POSITIVE,
            FrontendMessages.getHtml(
                "sampling.cpu.hotspots.ideal.tag",
                "If you are primarily interested in finding CPU hot spots, sampling is the preferred mode.\n" +
                "                    In contrast to async sampling, full sampling can show you wall clock times and call trees \n" +
                "                    for waiting, blocking and net I/O thread states.\n" +
                "                    <p>However, there are no invocation counts and only methods that take longer than the sampling \n" +
                "                    period or methods that are called frequently are captured by sampling.</p>"
            )
        )
        tags.addTag(
            FrontendMessages.getMessage("cpu.better.accuracy.tag"),
            TagType.POSITIVE,
            FrontendMessages.getHtml(
                "sampling.cpu.better.accuracy.tag",
                "Measured times are more accurate than with instrumentation, but suffer from the bias that \n" +
                "                    stacks are collected at safe-points. Unless you profile highly multi-threaded CPU bound code, \n" +
                "                    this is likely not a significant effect."
            )
        )
        // This is the only NEGATIVE tag in this set, so it appears last.
        tags.addTag(
            FrontendMessages.getMessage("not.all.features.tag"),
            TagType.NEGATIVE,
            FrontendMessages.getHtml(
                "sampling.not.all.features.tag",
                "Some features in the ZendeNo UI such as invocation counts in call trees and the outlier detection \n" +
                "                    are only available for instrumentation."
            )
        )
    }
}
