/*
 * Prints command-line help to System.out by turning a map of target names to option help lists
 * into sections. SectionGrouper merges targets that have equal option lists. CompactGrouper can
 * also replace a section with a diff against a similar earlier section. While printing, each
 * section asks the same grouper whether to show each option. CompactGrouper's answer depends on
 * the help texts already shown, so sections are printed in grouped order, with one grouper per
 * call.
 */
package com.zendeno.frontend

import com.welneria.framework.text.TextWrapper
import com.zendeno.cli.OptionHelp
import com.zendeno.cli.OptionHelps
import java.io.PrintStream
import java.util.LinkedList
import kotlin.math.abs

object CliHelpPrinter {

  @JvmStatic
  fun printHelp(targetMapping: Map<String, List<OptionHelp>>) {
    // The compact grouper is chosen when the system property zendeno.showCompactHelp is "true".
    // A new grouper is created for each call because CompactGrouper records the help texts it has
    // printed.
    val exportHandler = if (java.lang.Boolean.getBoolean("zendeno.showCompactHelp")) CompactGrouper() else PlainGrouper()
    val groupSections = exportHandler.groupSections(targetMapping)
    for (section in groupSections) {
      section.printSection(System.out, exportHandler)
    }
  }

  /**
   * Printing writes "* " and the heading wrapped at 76 columns. Only when hasOptions is true does
   * it add the header line, the options and a blank line. Subclasses change these parts by
   * overriding the hooks.
   */
  abstract class OptionSection(
    val name: String,
    val optionHelps: List<OptionHelp>
  ) {
    open fun printSection(out: PrintStream, exportHandler: SectionGrouper) {
      out.print("* ")
      out.println(TextWrapper.wrap(getHeading(), 76, "  ", false))
      if (hasOptions()) {
        printHeader(out)
        printOptions(exportHandler)
        out.println()
      }
    }

    protected open fun getHeading(): String {
      return name
    }

    protected open fun hasOptions(): Boolean {
      return !optionHelps.isEmpty()
    }

    protected open fun printOptions(exportHandler: SectionGrouper) {
      OptionHelpPrinter.printOptions(optionHelps, OptionHelps.OptionPredicate { optionHelp -> exportHandler.acceptsOption(optionHelp) })
    }

    protected open fun printHeader(out: PrintStream) {
      out.println("  options:")
    }
  }

  class SimpleSection(name: String, optionsHelps: List<OptionHelp>) : OptionSection(name, optionsHelps)

  class ConsolidatedSection(
    name: String,
    private val consolidatedNames: List<String>,
    optionsHelps: List<OptionHelp>
  ) :
    OptionSection(name, optionsHelps) {
    /**
     * The heading joins the main name with the merged names; for example, main a merged with b and
     * c gives "a, b, c".
     */
    override fun getHeading(): String {
      val result: MutableList<String> = ArrayList<String>()
      result.add(super.getHeading())
      result.addAll(consolidatedNames)
      return result.joinToString(", ")
    }
  }

  class DiffSection(
    name: String, optionsHelps: List<OptionHelp>, private val refName: String,
    private val valueChanged: List<OptionHelp>
  ) :
    OptionSection(name, optionsHelps) {
    /**
     * Count of added plus changed options; CompactGrouper keeps the candidate diff with the
     * smallest count.
     */
    val changeCount: Int
      get() = optionHelps.size + valueChanged.size

    override fun printHeader(out: PrintStream) {
      // No added options gives "changed", no changed options gives "additional", and both give
      // "additional or changed".
      val extraString = if (optionHelps.isEmpty()) {
        "changed"
      } else if (valueChanged.isEmpty()) {
        "additional"
      } else {
        "additional or changed"
      }
      out.println("  like $refName, but with $extraString options:")
    }

    override fun hasOptions(): Boolean {
      return super.hasOptions() || !valueChanged.isEmpty()
    }

    override fun printOptions(exportHandler: SectionGrouper) {
      OptionHelpPrinter.printOptions(valueChanged, OptionHelps.OptionPredicate { optionHelp -> exportHandler.acceptsOption(optionHelp) })
      super.printOptions(exportHandler)
    }
  }

  abstract class SectionGrouper {
    open fun groupSections(targetMapping: Map<String, List<OptionHelp>>): List<OptionSection> {
      val result: MutableList<OptionSection> = ArrayList<OptionSection>()

      // Work queue in the map's iteration order; each pass takes its first entry as the main
      // target of a new section.
      val toDo = LinkedList(targetMapping.toList())

      while (!toDo.isEmpty()) {
        val mainEntry = toDo.removeFirst()
        val mainName = mainEntry.first
        val mainOptions = mainEntry.second

        val additionalNames: MutableList<String> = ArrayList<String>()
        val additionalSections: MutableList<OptionSection> = ArrayList<OptionSection>()
        // merge all entries with identical options into one section
        toDo.removeIf { e ->
          if (mainOptions == e.second) {
            additionalNames.add(e.first)
            true
          } else {
            false
          }
        }

        // A target with no equal-option partners becomes a SimpleSection. For example, {a:[x],
        // b:[y], c:[x]} yields ConsolidatedSection "a, c" and then SimpleSection b.
        result.add(
          if (additionalNames.isEmpty()) SimpleSection(
            mainName,
            mainOptions
          ) else ConsolidatedSection(mainName, additionalNames, mainOptions)
        )
        result.addAll(additionalSections)
      }
      return result
    }

    open fun acceptsOption(optionHelp: OptionHelp): Boolean {
      return true
    }
  }

  class PlainGrouper : SectionGrouper()

  class CompactGrouper : SectionGrouper() {
    private val seenHelps: MutableSet<String> = LinkedHashSet<String>()

    /**
     * Returns true only the first time a help text is seen, so later options with that same text
     * are not printed.
     */
    override fun acceptsOption(optionHelp: OptionHelp): Boolean {
      return seenHelps.add(optionHelp.help)
    }

    override fun groupSections(targetMapping: Map<String, List<OptionHelp>>): List<OptionSection> {
      val regularSections = super.groupSections(targetMapping)
      val compactedMap: MutableMap<OptionSection, DiffSection?> = LinkedHashMap<OptionSection, DiffSection?>()
      // Each section tries every earlier section as a reference and keeps the diff with the fewest
      // changes, or null if none qualifies. Sections without a diff are kept unchanged by the
      // final map.
      for (f1 in regularSections) {
        compactedMap.put(
          f1,
          regularSections
            .takeWhile { e: OptionSection -> e != f1 }
            .mapNotNull { f2: OptionSection -> this.buildDiffSection(f2, f1) }
            .minByOrNull { d: DiffSection -> d.changeCount }
        )
      }
      return regularSections.map { f: OptionSection -> compactedMap[f] ?: f }
    }

    private fun buildDiffSection(f1: OptionSection, f2: OptionSection): DiffSection? {
      val f1Options = ArrayList<OptionHelp>(f1.optionHelps)
      val f2Options = ArrayList<OptionHelp>(f2.optionHelps)

      // options with the same name but a different help in both sections
      val sameOptions = matchOptionHelps(f2Options, f1Options)

      // These checks run on the reference list after matched names are removed. It must keep more
      // than one option and more options than were changed, differ in size from the later list by
      // at most 3, and be fully contained in it.
      if (f1Options.size > 1 // no diff with a section having 1 option
        && sameOptions.size < f1Options.size
        && abs(f2Options.size - f1Options.size) <= 3 // at most 3 options difference
        && f2Options.containsAll(f1Options)
      ) {
        // Options of the later section that are left over, minus the changed names, become the
        // added options. For example, reference [a,b,c] and later [a,b,c',d] give changed [c'] and
        // added [d].
        f2Options.removeAll(f1Options)
        val finalF2Options: List<OptionHelp> = f2Options
          .filter { o -> sameOptions.none { o2 -> o2.name == o.name } }

        return DiffSection(f2.name, finalF2Options, f1.name, sameOptions)
      } else {
        return null
      }
    }

    /**
     * Pairs each reference option with the first later option that has the same name but is not
     * equal to it. The paired options are removed from the reference list in place, and the later
     * section's versions are returned.
     */
    private fun matchOptionHelps(f2Options: MutableList<OptionHelp>, f1Options: MutableList<OptionHelp>): List<OptionHelp> {
      val matches = f1Options.mapNotNull { f1 ->
        f2Options.firstOrNull { f2 -> f2.name == f1.name && f2 != f1 }?.let { f2 -> f1 to f2 }
      }.toMap()
      f1Options.removeAll(matches.keys)
      return matches.values.toList()
    }
  }

}
