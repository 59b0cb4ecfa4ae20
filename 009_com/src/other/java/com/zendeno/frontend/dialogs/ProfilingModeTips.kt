/*
 * Turns a recording mode into a panel of colored feature tags: buildPanel picks the mode's item
 * list, and each item adds itself to a fresh TipPanel with a tooltip in the requested style. Each
 * mode has one extension function that fills a new FeatureCollector through collect, which builds
 * the list once the block returns. Every item pairs a short label fetched by message key with a
 * sentiment and an HTML tooltip fetched by its own key along with inline text. A separate exported
 * string holds the general trade-off note with a documentation link.
 */
package com.zendeno.frontend.dialogs

import com.zendeno.core.source.recording.RecordingMode
import com.zendeno.frontend.FrontendMessages
import com.zendeno.frontend.dialogs.Sentiment.NEGATIVE
import com.zendeno.frontend.dialogs.Sentiment.NEUTRAL
import com.zendeno.frontend.dialogs.Sentiment.POSITIVE

/**
 * Creates a new panel with its default outer border on every call; items are added in the order
 * featuresFor returns them, so reordering a list changes the order the tags are added.
 */
fun buildPanel(mode: RecordingMode, tooltipStyle: TooltipStyle): TipPanel =
  TipPanel().apply {
    for (feature in featuresFor(mode))
      feature.addTo(this, tooltipStyle)
  }

/**
 * This when is an expression over the enum with no else branch, so adding a RecordingMode value
 * stops compilation until it gets a list here.
 */
private fun featuresFor(mode: RecordingMode): List<FeatureItem> = when (mode) {
  RecordingMode.INSTRUMENTATION -> collect { it.addInstrumentationTags() }
  RecordingMode.SAMPLING -> collect { it.addSamplingTags() }
  RecordingMode.ASYNC_SAMPLING -> collect { it.addAsyncSamplingTags() }
}

/**
 * Each call gets its own collector, so the modes never share items, and build runs only after the
 * block has added everything.
 */
private fun collect(block: (FeatureCollector) -> Unit): List<FeatureItem> {
  val collector = FeatureCollector()
  block(collector)
  return collector.build()
}

/**
 * Instrumentation gets three POSITIVE tags and two NEUTRAL ones and no NEGATIVE; both neutral ones
 * describe overhead in CPU-bound code.
 */
private fun FeatureCollector.addInstrumentationTags() {
  add(
    FrontendMessages.getMessage("all.features.tag"), POSITIVE,
    FrontendMessages.getText(
      "instrumentation.all.features.tag",
      """With instrumentation, all features in ZendeNo are available. With sampling, some views
                    that rely on tracking method entry and exit, such as the outlier detection, are not available."""
    )
  )
  add(
    FrontendMessages.getMessage("invocation.counts.tag"), POSITIVE,
    FrontendMessages.getText(
      "instrumentation.invocation.counts.tag", """Only instrumentation can collect how often a method was called, 
                    because it tracks method entry and exit. Sampling can only measure invocation times."""
    )
  )
  add(
    FrontendMessages.getMessage("io.bound.ideal.tag"), POSITIVE,
    FrontendMessages.getText(
      "instrumentation.io.bound.ideal.tag", """When profiling an application with many database calls, most of the time is spent in the 
                    I/O thread state and instrumentation typically adds little overhead while producing more insight 
                    than sampling."""
    )
  )
  add(
    FrontendMessages.getMessage("cpu.bound.careful.tag"), NEUTRAL,
    FrontendMessages.getText(
      "instrumentation.cpu.bound.careful.tag", """Instrumentation adds new methods calls into the bytecode of profiled classes.
                    Many methods that the hotspot compiler would inline are now more significant. This can be countered 
                    by only instrumenting high-level methods, but it can be difficult to get it right so that the results 
                    are not skewed. The overhead detection of ZendeNo can help with that after some runs."""
    )
  )
  // This is NEUTRAL rather than NEGATIVE because the text presents narrower call tree filters as a
  // way to bring the overhead down.
  add(
    FrontendMessages.getMessage("adjust.filters.tag"), NEUTRAL,
    FrontendMessages.getText(
      "instrumentation.adjust.filters.tag", """Instrumenting all methods in CPU-bound code can introduce large overhead. By profiling 
                    fewer classes with more restrictive call tree filters, the overhead is reduced. In contrast,
                    the overhead of sampling does not depend much on your call tree filters."""
    )
  )
}

/**
 * Sampling has three POSITIVE tags and a single NEGATIVE one. Its low-overhead label key differs
 * from the async one, so the two modes can show different labels.
 */
private fun FeatureCollector.addSamplingTags() {
  add(
    FrontendMessages.getMessage("low.overhead.17.tag"), POSITIVE,
    FrontendMessages.getText(
      "sampling.low.overhead.tag", """In contrast to instrumentation, overhead is low and does not depend significantly on your 
                    call tree filters.
                    <p>
                      When profiling with Java 17 hotspot JVMs, overhead is close to zero, even in 
                      heavily multithreaded CPU-bound applications. For older JVMs, overhead may still be significant.
                    </p>"""
    )
  )
  add(
    FrontendMessages.getMessage("cpu.hotspots.ideal.tag"), POSITIVE,
    FrontendMessages.getText(
      "sampling.cpu.hotspots.ideal.tag", """If you are primarily interested in finding CPU hot spots, sampling is the preferred mode.
                    In contrast to async sampling, full sampling can show you wall clock times and call trees 
                    for waiting, blocking and net I/O thread states.
                    <p>However, there are no invocation counts and only methods that take longer than the sampling 
                    period or methods that are called frequently are captured by sampling.</p>"""
    )
  )
  add(
    FrontendMessages.getMessage("cpu.better.accuracy.tag"), POSITIVE,
    FrontendMessages.getText(
      "sampling.cpu.better.accuracy.tag", """Measured times are more accurate than with instrumentation, but suffer from the bias that 
                    stacks are collected at safe-points. Unless you profile highly multithreaded CPU-bound code, 
                    this is likely not a significant effect."""
    )
  )
  // This shares its label key with the async list but has its own tooltip key, so the tooltips can
  // be translated separately even though the inline text matches.
  add(
    FrontendMessages.getMessage("not.all.features.tag"), NEGATIVE,
    FrontendMessages.getText(
      "sampling.not.all.features.tag", """Some features in the ZendeNo UI such as invocation counts in call trees and the outlier detection 
                    are only available for instrumentation."""
    )
  )
}

/**
 * Async sampling lists three POSITIVE tags and then three NEGATIVE ones, the most negatives of any
 * mode.
 */
private fun FeatureCollector.addAsyncSamplingTags() {
  add(
    FrontendMessages.getMessage("low.overhead.tag"), POSITIVE,
    FrontendMessages.getText(
      "async.low.overhead.tag", """In contrast to instrumentation, overhead is close to zero and does not depend significantly on your 
                    call tree filters.
                    <p>
                      For Java 17+ hotspot JVMs, the overhead is not smaller than for full sampling. 
                      If overhead is your main concern, you should choose full sampling in this case instead.
                    </p>"""
    )
  )
  add(
    FrontendMessages.getMessage("cpu.best.accuracy.tag"), POSITIVE,
    FrontendMessages.getText(
      "async.cpu.best.accuracy.tag", """Async sampling measures times more accurately than sampling because it can inspect call 
                    stacks at arbitrary times and does suffer from safe-point bias. However, this effect is mainly 
                    significant for highly multithreaded CPU-bound code."""
    )
  )
  add(
    FrontendMessages.getMessage("native.sampling.tag"), POSITIVE,
    FrontendMessages.getText(
      "async.native.sampling.tag", """For async tracking, the underlying technical mechanism has access to the native call 
                    stack, and you can optionally record it in ZendeNo."""
    )
  )
  // This tag notes that only the running thread state reaches the CPU views, which is why the text
  // calls async sampling unsuitable for wall clock times.
  add(
    FrontendMessages.getMessage("only.cpu.times.tag"), NEGATIVE,
    FrontendMessages.getText(
      "async.only.cpu.times.tag", """Only the running thread state is measured in the CPU views, other thread states are only available for probes. 
                    If you are interested in wall clock times, async sampling is not suitable."""
    )
  )
  add(
    FrontendMessages.getMessage("not.all.features.tag"), NEGATIVE,
    FrontendMessages.getText(
      "async.not.all.features.tag", """Some features in the ZendeNo UI such as invocation counts in call trees and the outlier detection 
                    are only available for instrumentation."""
    )
  )
  // Added last, so it is the final item in this mode's list.
  add(
    FrontendMessages.getMessage("experimental.api.tag"), NEGATIVE,
    FrontendMessages.getText(
      "async.experimental.api.tag", """The required API in the HotSpot-JVM is experimental and unsupported, so profiling might not be as stable.
                    Sometimes, call stacks cannot be retrieved or miss some frames."""
    )
  )
}

@JvmField
val METHOD_CALL_RECORDING_DESCRIPTION: String = FrontendMessages.getText(
  "method.call.recording.description",
  "There are important trade-offs to be considered. Check out the <a href=\"zendeno.methodCallRecording\">in-depth explanation</a> in the documentation."
)
