/*
 * Supplies the tags shown for async sampling. addTags appends six entries to the given
 * TagListBuilder. Each entry is a label from FrontendMessages.getMessage, a TagType that sets its
 * colour, and an HTML tooltip from FrontendMessages.getHtml, which is called with a key and the
 * inline English text. tagsFor collects these entries into a list, and TagPanel adds them to the
 * panel in that same order.
 */
package com.zendeno.frontend.tags

import com.zendeno.frontend.FrontendMessages

/**
 * Stateless singleton. buildTags receives its addTags as a function reference when the mode is
 * ASYNC_SAMPLING.
 */
object AsyncSamplingTags {

    fun addTags(tags: TagListBuilder) {
        // Call order is display order: the three POSITIVE tags come first, then the three NEGATIVE
        // ones. This label key also appears in SamplingTags, but the tooltip key carries an async
        // prefix, so the texts can differ per mode.
        tags.addTag(
            FrontendMessages.getMessage("low.overhead.tag"),
            TagType.POSITIVE,
            FrontendMessages.getHtml(
                "async.low.overhead.tag",
                "In contrast to instrumentation, overhead is very low and does not depend significantly on your \n" +
                "                    call tree filters."
            )
        )
        tags.addTag(
            FrontendMessages.getMessage("cpu.best.accuracy.tag"),
            TagType.POSITIVE,
            FrontendMessages.getHtml(
                "async.cpu.best.accuracy.tag",
                "Async sampling measures times more accurately than sampling because it can inspect call \n" +
                "                    stacks at arbitrary times and does suffer from safe-point bias. However, this effect is mainly \n" +
                "                    significant for highly multi-threaded CPU bound code."
            )
        )
        tags.addTag(
            FrontendMessages.getMessage("native.sampling.tag"),
            TagType.POSITIVE,
            FrontendMessages.getHtml(
                "async.native.sampling.tag",
                "For async tracking, the underlying technical mechanism has access to the native call \n" +
                "                    stack and you can optionally record it in ZendeNo."
            )
        )
        // From here on the tags are NEGATIVE, which StyledTag draws with the red-tinted colour
        // pair from TagType.
        tags.addTag(
            FrontendMessages.getMessage("only.cpu.times.tag"),
            TagType.NEGATIVE,
            FrontendMessages.getHtml(
                "async.only.cpu.times.tag",
                "Only the running thread state is measured in the CPU views, other thread states are only available for probes. \n" +
                "                    If you are interested in wall clock times, async sampling is not suitable."
            )
        )
        // SamplingTags uses the same label key; only the async-prefixed tooltip key is specific to
        // this mode.
        tags.addTag(
            FrontendMessages.getMessage("not.all.features.tag"),
            TagType.NEGATIVE,
            FrontendMessages.getHtml(
                "async.not.all.features.tag",
                "Some features in the ZendeNo UI such as invocation counts in call trees and the outlier detection \n" +
                "                    are only available for instrumentation."
            )
        )
        tags.addTag(
            FrontendMessages.getMessage("experimental.api.tag"),
            TagType.NEGATIVE,
            FrontendMessages.getHtml(
                "async.experimental.api.tag",
                "The required API in the HotSpot-JVM is experimental and unsupported so profiling might not be as stable.\n" +
                "                    Sometimes, call stacks cannot be retrieved or miss some frames."
            )
        )
    }
}
