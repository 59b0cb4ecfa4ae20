/*
 * Prints command-line help, with one section per target and its options. printHelp picks a
 * formatter from a system property. The formatter turns the target-to-options map into sections,
 * and each section prints through that same formatter instance. Targets with equal option lists
 * share one alias section. The compact formatter can also rewrite a section as a difference from
 * an earlier one, and it skips options whose help text it has already printed. Because that memory
 * lives in the formatter, the state carries across all sections of one printHelp call.
 */
package com.zendeno.frontend

import com.welneria.framework.util.BaseUtils
import com.zendeno.cli.CliOption
import java.io.PrintStream
import java.util.LinkedList
import kotlin.math.abs

@Suppress("unused")
internal object HelpPrinter {

  @JvmStatic
  fun printHelp(targetMapping: Map<String, List<CliOption>>) {
    // The compact format is used only when the system property zendeno.showCompactHelp is
    // "true"; otherwise the full help is printed.
    val formatter = if (java.lang.Boolean.getBoolean("zendeno.showCompactHelp")) {
      CompactHelpFormatter()
    } else {
      FullHelpFormatter()
    }
    // The same formatter is passed to every section, so the compact formatter's memory of printed
    // help texts spans the whole output.
    formatter.buildSections(targetMapping).forEach { section -> section.printSection(System.out, formatter) }
  }

  abstract class HelpSection(val name: String, val optionHelps: List<CliOption>) {
    protected open val displayName get() = name
    protected open fun hasOptions() = optionHelps.isNotEmpty()

    @Suppress("MemberVisibilityCanPrivate")
    protected open fun printHeader(out: PrintStream) {
      out.println("  options:")
    }

    protected open fun printOptions(exportHandler: HelpFormatter) {
      ExportCommand.printOptions(optionHelps) { optionHelp -> exportHandler.shouldInclude(optionHelp) }
    }

    open fun printSection(out: PrintStream, exportHandler: HelpFormatter) {
      out.print("* ")
      out.println(BaseUtils.wrapText(displayName, 76, "  ", false))
      // Sections with nothing to list print only their bullet line, with no header and no blank
      // line.
      if (hasOptions()) {
        printHeader(out)
        printOptions(exportHandler)
        out.println()
      }
    }
  }

  class SimpleHelpSection(name: String, optionsHelps: List<CliOption>) : HelpSection(name, optionsHelps)

  class AliasHelpSection(
      name: String,
      private val consolidatedNames: List<String>,
      optionsHelps: List<CliOption>,
  ) : HelpSection(name, optionsHelps) {
    /**
     * For example, name "a" with aliases ["c", "d"] displays as "a, c, d".
     */
    override val displayName: String
      get() = (listOf(super.displayName) + consolidatedNames).joinToString(", ")
  }

  class ChangedOptionsHelpSection(
      name: String,
      optionsHelps: List<CliOption>,
      private val refName: String,
      private val valueChanged: List<CliOption>,
  ) : HelpSection(name, optionsHelps) {

    override fun printHeader(out: PrintStream) {
      // The suffix reflects which lists hold options: with no additional options it is "changed",
      // and with no changed ones it is "additional".
      val suffix = when {
        optionHelps.isEmpty() -> "changed"
        valueChanged.isEmpty() -> "additional"
        else -> "additional or changed"
      }
      out.println("  like $refName, but with $suffix options:")
    }

    /**
     * The section counts as having options even when only changed values exist, so such sections
     * still print a header.
     */
    override fun hasOptions() = super.hasOptions() || valueChanged.isNotEmpty()

    override fun printOptions(exportHandler: HelpFormatter) {
      ExportCommand.printOptions(valueChanged) { optionHelp -> exportHandler.shouldInclude(optionHelp) }
      super.printOptions(exportHandler)
    }

    /**
     * Used to choose the smallest difference among candidate base sections.
     */
    val changedCount get() = optionHelps.size + valueChanged.size
  }

  abstract class HelpFormatter {
    open fun buildSections(targetMapping: Map<String, List<CliOption>>): List<HelpSection> {
      val result = mutableListOf<HelpSection>()
      // Entries are taken in map iteration order, so earlier targets own the section and later
      // ones become aliases. For example, a→[x], b→[y], c→[x] yields sections "a, c" and "b".
      val mapping = LinkedList(targetMapping.toList())
      while (mapping.isNotEmpty()) {
        val (name, options) = mapping.removeFirst()

        val aliases = ArrayList<String>()
        val changedSections = ArrayList<HelpSection>()

        // targets with identical options are merged into one section
        mapping.removeIf { other ->
          if (options == other.second) {
            aliases.add(other.first)
            true
          } else {
            false
          }
        }

        result.add(if (aliases.isEmpty()) SimpleHelpSection(name, options) else AliasHelpSection(name, aliases, options))
        result.addAll(changedSections)
      }
      return result
    }

    open fun shouldInclude(optionHelp: CliOption) = true
  }

  class FullHelpFormatter : HelpFormatter()

  class CompactHelpFormatter : HelpFormatter() {
    private val seenHelps = LinkedHashSet<String>()
    /**
     * A help text is accepted only the first time. Later options with the same text return false
     * because the set already holds it.
     */
    override fun shouldInclude(optionHelp: CliOption) = seenHelps.add(optionHelp.help)
    override fun buildSections(targetMapping: Map<String, List<CliOption>>): List<HelpSection> {
      val sections = super.buildSections(targetMapping)

      val changedSections: MutableMap<HelpSection, ChangedOptionsHelpSection?> = LinkedHashMap()
      // Each section is compared only with sections before it, so the first section is never
      // rewritten.
      sections.forEach { f1 ->
        val buildChangedOptionsHelpSections = sections.takeWhile { f2 -> f2 != f1 }.mapNotNull { f2 -> buildChangedSection(f2, f1) }
        changedSections[f1] = buildChangedOptionsHelpSections.minByOrNull { it.changedCount }
      }

      // Sections with no qualifying earlier base are kept unchanged.
      return sections.map { changedSections[it] ?: it }
    }

    /**
     * f1 is the earlier base section and f2 is the section that may be rewritten relative to it.
     */
    private fun buildChangedSection(
        f1: HelpSection,
        f2: HelpSection,
    ): ChangedOptionsHelpSection? {
      var options1 = f1.optionHelps.toMutableList()
      var options2: List<CliOption> = f2.optionHelps.toMutableList()

      val changedOptions = pairByName(options2, options1)

      // The checks run after the renamed options have been removed from options1. For example,
      // base [a,b,c] and current [a,b',c,d], with b' sharing b's name: the changed list is [b']
      // and options1 becomes [a,c]. The size is 2 > 1, 1 < 2, |4-2| = 2 ≤ 3, and [a,c] is
      // contained, so the check passes.
      return if (options1.size > 1 && changedOptions.size < options1.size && abs(options2.size - options1.size) <= 3 && options2.containsAll(options1)) {
        // Continuing the example, [a,b',c,d] minus [a,c] is [b',d]. Dropping b' by name leaves the
        // additional options [d].
        options2 = (options2 - options1).filter { changedOptions.none { o -> o.name == it.name } }
        ChangedOptionsHelpSection(f2.name, options2, f1.name, changedOptions)
      } else {
        null
      }
    }

    // Pairs each option of list1 with a different option of the same name in list, removes the paired
    // options from list1 and returns their counterparts from list.
    private fun pairByName(list: List<CliOption>, list1: MutableList<CliOption>) =
      list1.mapNotNull { o1 -> list.firstOrNull { o2 -> o2.name == o1.name && o2 != o1 }?.let { o1 to it } }
      .toMap().also { list1.removeAll(it.keys) }.values.toList()
  }
}
