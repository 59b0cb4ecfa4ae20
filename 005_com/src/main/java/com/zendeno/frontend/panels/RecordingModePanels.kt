/*
 * Builds the info panel that explains a method call recording mode as a row of tags. buildPanel
 * asks itemsFor for that mode's item list, which collectItems gathers through a fresh
 * ItemCollector. It then renders each item into a new ModeInfoPanel in list order. Each entry
 * pairs a short tag text with a tone color and a longer HTML fragment description, which the
 * chosen TooltipStyle attaches to the tag. Only instrumentation, sampling and async sampling have
 * lists, and any other mode throws.
 */
package com.zendeno.frontend.panels

import com.zendeno.core.calltree.request.MethodCallRecordingType
import com.zendeno.frontend.FrontendMessages

@JvmField
val METHOD_CALL_RECORDING_DESCRIPTION: String =
  FrontendMessages.getText(
    "method.call.recording.description",
    "There are important trade-offs to be considered. Check out the <a href=\"zendeno.methodCallRecording\">in-depth explanation</a> in the documentation.")

/**
 * Returns a fresh panel on each call, and items are added in the order itemsFor lists them, so
 * list order is the on-screen order before wrapping. All items here come from addEntry, so every
 * one is a ToneDescriptionItem that consults the style.
 */
fun buildPanel(type: MethodCallRecordingType, style: TooltipStyle): ModeInfoPanel {
  val panel = ModeInfoPanel()
  for (item in itemsFor(type)) {
    item.render(panel, style)
  }
  return panel
}

/**
 * Maps a recording type to its ordered entries. Within each list the tones run from POSITIVE
 * through NEUTRAL to NEGATIVE; for example, sampling yields three POSITIVE entries and then one
 * NEGATIVE, so favourable tags come first.
 */
private fun itemsFor(type: MethodCallRecordingType): List<DescriptionItem> {
  // The else branch throws IllegalArgumentException carrying the type's name for any
  // MethodCallRecordingType not matched above. Adding a mode therefore needs a new branch here
  // before buildPanel can be called with it.
  return when (type) {
    // Instrumentation has five entries, three POSITIVE and then two NEUTRAL. Tag texts come from
    // getMessage, and descriptions come from getText with a mode-prefixed key plus a literal.
    MethodCallRecordingType.INSTRUMENTATION -> collectItems { collector ->
      collector.addEntry(
        FrontendMessages.getMessage("all.features.tag"),
        Tone.POSITIVE,
        FrontendMessages.getText(
          "instrumentation.all.features.tag",
            """With instrumentation, all features in ZendeNo are available. With sampling, some views
                    that rely on tracking method entry and exit, such as the outlier detection, are not available."""))
      collector.addEntry(
        FrontendMessages.getMessage("invocation.counts.tag"),
        Tone.POSITIVE,
        FrontendMessages.getText(
          "instrumentation.invocation.counts.tag",
            """Only instrumentation can collect how often a method was called, 
                    because it tracks method entry and exit. Sampling can only measure invocation times."""))
      collector.addEntry(
        FrontendMessages.getMessage("io.bound.ideal.tag"),
        Tone.POSITIVE,
        FrontendMessages.getText(
          "instrumentation.io.bound.ideal.tag",
            """When profiling an application with many database calls, most of the time is spent in the 
                    I/O thread state and instrumentation typically adds little overhead while producing more insight 
                    than sampling."""))
      collector.addEntry(
        FrontendMessages.getMessage("cpu.bound.careful.tag"),
        Tone.NEUTRAL,
        FrontendMessages.getText(
          "instrumentation.cpu.bound.careful.tag",
            """Instrumentation adds new methods calls into the bytecode of profiled classes.
                    Many methods that the hotspot compiler would inline are now more significant. This can be countered 
                    by only instrumenting high-level methods, but it can be difficult to get it right so that the results 
                    are not skewed. The overhead detection of ZendeNo can help with that after some runs."""))
      collector.addEntry(
        FrontendMessages.getMessage("adjust.filters.tag"),
        Tone.NEUTRAL,
        FrontendMessages.getText(
          "instrumentation.adjust.filters.tag",
            """Instrumenting all methods in CPU bound code can introduce large overhead. By profiling 
                    fewer classes with more restrictive call tree filters, the overhead is reduced. In contrast,
                    the overhead of sampling does not depend much on your call tree filters."""))
    }
    // Sampling has three POSITIVE entries and then one NEGATIVE. Its first two descriptions embed
    // <p> markup, which SWING turns into an HTML tooltip by prefixing <html>.
    MethodCallRecordingType.SAMPLING -> collectItems { collector ->
      collector.addEntry(
        FrontendMessages.getMessage("low.overhead.17.tag"),
        Tone.POSITIVE,
        FrontendMessages.getText(
          "sampling.low.overhead.tag",
            """In contrast to instrumentation, overhead is low and does not depend significantly on your 
                    call tree filters.
                    <p>
                      When profiling with Java 17 hotspot JVMs, overhead is close to zero, even in 
                      heavily multithreaded CPU bound applications. For older JVMs, overhead may still be significant.
                    </p>"""))
      collector.addEntry(
        FrontendMessages.getMessage("cpu.hotspots.ideal.tag"),
        Tone.POSITIVE,
        FrontendMessages.getText(
          "sampling.cpu.hotspots.ideal.tag",
            """If you are primarily interested in finding CPU hot spots, sampling is the preferred mode.
                    In contrast to async sampling, full sampling can show you wall clock times and call trees 
                    for waiting, blocking and net I/O thread states.
                    <p>However, there are no invocation counts and only methods that take longer than the sampling 
                    period or methods that are called frequently are captured by sampling.</p>"""))
      collector.addEntry(
        FrontendMessages.getMessage("cpu.better.accuracy.tag"),
        Tone.POSITIVE,
        FrontendMessages.getText(
          "sampling.cpu.better.accuracy.tag",
            """Measured times are more accurate than with instrumentation, but suffer from the bias that 
                    stacks are collected at safe-points. Unless you profile highly multithreaded CPU bound code, 
                    this is likely not a significant effect."""))
      // The tag key not.all.features.tag is shared with the async list, and each list pairs it
      // with its own description key.
      collector.addEntry(
        FrontendMessages.getMessage("not.all.features.tag"),
        Tone.NEGATIVE,
        FrontendMessages.getText(
          "sampling.not.all.features.tag",
            """Some features in the ZendeNo UI such as invocation counts in call trees and the outlier detection 
                    are only available for instrumentation."""))
    }
    // Async sampling has three POSITIVE entries and then three NEGATIVE, making it the longest
    // list at six.
    MethodCallRecordingType.ASYNC_SAMPLING -> collectItems { collector ->
      collector.addEntry(
        FrontendMessages.getMessage("low.overhead.tag"),
        Tone.POSITIVE,
        FrontendMessages.getText(
          "async.low.overhead.tag",
          """In contrast to instrumentation, overhead is close to zero and does not depend significantly on your 
                    call tree filters.
                    <p>
                      For Java 17+ hotspot JVMs, the overhead is not smaller than for full sampling. 
                      If overhead is your main concern, you should choose full sampling in this case instead.
                    </p>"""))
      collector.addEntry(
        FrontendMessages.getMessage("cpu.best.accuracy.tag"),
        Tone.POSITIVE,
        FrontendMessages.getText(
          "async.cpu.best.accuracy.tag",
            """Async sampling measures times more accurately than sampling because it can inspect call 
                    stacks at arbitrary times and does suffer from safe-point bias. However, this effect is mainly 
                    significant for highly multithreaded CPU bound code."""))
      collector.addEntry(
        FrontendMessages.getMessage("native.sampling.tag"),
        Tone.POSITIVE,
        FrontendMessages.getText(
          "async.native.sampling.tag",
            """For async tracking, the underlying technical mechanism has access to the native call 
                    stack, and you can optionally record it in ZendeNo."""))
      collector.addEntry(
        FrontendMessages.getMessage("only.cpu.times.tag"),
        Tone.NEGATIVE,
        FrontendMessages.getText(
          "async.only.cpu.times.tag",
            """Only the running thread state is measured in the CPU views, other thread states are only available for probes. 
                    If you are interested in wall clock times, async sampling is not suitable."""))
      collector.addEntry(
        FrontendMessages.getMessage("not.all.features.tag"),
        Tone.NEGATIVE,
        FrontendMessages.getText(
          "async.not.all.features.tag",
            """Some features in the ZendeNo UI such as invocation counts in call trees and the outlier detection 
                    are only available for instrumentation."""))
      collector.addEntry(
        FrontendMessages.getMessage("experimental.api.tag"),
        Tone.NEGATIVE,
        FrontendMessages.getText(
          "async.experimental.api.tag",
            """The required API in the HotSpot-JVM is experimental and unsupported so profiling might not be as stable.
                    Sometimes, call stacks cannot be retrieved or miss some frames."""))
    }
    else -> throw IllegalArgumentException(type.name)
  }
}

/**
 * Runs the block against a new ItemCollector and returns that collector's own list, not a copy, so
 * each call yields an independent list whose order matches the block's add calls. An empty block
 * yields an empty list, and buildPanel then returns a panel with no children.
 */
private fun collectItems(block: (ItemCollector) -> Unit): List<DescriptionItem> {
  val collector = ItemCollector()
  block(collector)
  return collector.items
}
