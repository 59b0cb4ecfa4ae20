/*
 * Supplies the tags shown for instrumentation. addTags appends three POSITIVE and two NEUTRAL
 * entries to a TagListBuilder. Labels come from message keys, and tooltips come from getHtml with
 * an instrumentation-prefixed key and inline English text. TagPanel adds them in the order they
 * are appended here.
 */
package com.zendeno.frontend.tags

import com.zendeno.frontend.FrontendMessages

/**
 * Stateless singleton. tagsFor passes its addTags to buildTags for the INSTRUMENTATION mode.
 */
object InstrumentationTags {

    fun addTags(tags: TagListBuilder) {
        // The positive tags come first, so they lead the wrapped row in the panel.
        tags.addTag(
            FrontendMessages.getMessage("all.features.tag"),
            TagType.POSITIVE,
            FrontendMessages.getHtml(
                "instrumentation.all.features.tag",
                "With instrumentation, all features in ZendeNo are available. With sampling, some views\n" +
                "                    that rely on tracking method entry and exit, such as the outlier detection, are not available."
            )
        )
        tags.addTag(
            FrontendMessages.getMessage("invocation.counts.tag"),
            TagType.POSITIVE,
            FrontendMessages.getHtml(
                "instrumentation.invocation.counts.tag",
                "Only instrumentation can collect how often a method was called, \n" +
                "                    because it tracks method entry and exit. Sampling can only measure invocation times."
            )
        )
        tags.addTag(
            FrontendMessages.getMessage("io.bound.ideal.tag"),
            TagType.POSITIVE,
            FrontendMessages.getHtml(
                "instrumentation.io.bound.ideal.tag",
                "When profiling an application with many database calls, most of the time is spent in the \n" +
                "                    I/O thread state and instrumentation typically adds little overhead while producing more insight \n" +
                "                    than sampling."
            )
        )
        // Among the three mode tag sets, only this one uses NEUTRAL, which StyledTag draws with
        // the yellow-tinted colour pair. This set has no NEGATIVE tags at all.
        tags.addTag(
            FrontendMessages.getMessage("cpu.bound.careful.tag"),
            TagType.NEUTRAL,
            FrontendMessages.getHtml(
                "instrumentation.cpu.bound.careful.tag",
                "Instrumentation adds new methods calls into the bytecode of profiled classes.\n" +
                "                    Many methods that the hotspot compiler would inline are now more significant. This can be countered \n" +
                "                    by only instrumenting high-level methods, but it can be difficult to get it right so that the results \n" +
                "                    are not skewed. The overhead detection of ZendeNo can help with that after some runs."
            )
        )
        // This tooltip's inline text is built from three concatenated parts, each with its own
        // embedded line breaks and indentation, unlike the two-part texts elsewhere.
        tags.addTag(
            FrontendMessages.getMessage("adjust.filters.tag"),
            TagType.NEUTRAL,
            FrontendMessages.getHtml(
                "instrumentation.adjust.filters.tag",
                "Instrumenting all methods in CPU bound code can introduce large overhead. " +
                "By profiling \n                    less classes with more restrictive call tree filters, the overhead is reduced. " +
                "In contrast,\n                    the overhead of sampling does not depend much on your call tree filters."
            )
        )
    }
}
