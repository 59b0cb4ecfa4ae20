package com.zendeno.frontend

import com.welneria.framework.util.TextWrapper
import com.zendeno.cli.CliApplication.OptionFilter
import com.zendeno.cli.CliOption
import java.io.PrintStream
import java.util.LinkedList
import kotlin.math.abs

object HelpPrinter {
    @JvmStatic
    fun printHelp(targetMapping: Map<String, List<CliOption>>) {
        val grouper =
            if (java.lang.Boolean.getBoolean("zendeno.showCompactHelp"))
                UniqueHelpGrouper()
            else
                DefaultHelpGrouper()

        for (helpGroup in grouper.group(targetMapping)) {
            helpGroup.print(System.out, grouper)
        }
    }

    abstract class HelpGroup(val name: String, val optionHelps: List<CliOption>) {
        protected open fun displayName(): String = name

        open fun print(out: PrintStream, exportHandler: HelpGrouper) {
            run {
                out.print("* ")
                out.println(TextWrapper.wrap(displayName(), 76, "  ", false))
            }

            if (!this.hasOptions()) {
                return
            }
            printConsoleHeader(out)
            printOptions(exportHandler)
            out.println()
        }

        protected open fun hasOptions(): Boolean {
            return optionHelps.isNotEmpty()
        }

        protected open fun printConsoleHeader(out: PrintStream) {
            out.println("  " + FrontendMessages.getMessage("options.console"))
        }

        protected open fun printOptions(exportHandler: HelpGrouper) {
            HelpOptions.printOptions(optionHelps, OptionFilter { exportHandler.accept(it) })
        }
    }

    class SimpleHelpGroup(name: String, optionsHelps: List<CliOption>) : HelpGroup(name, optionsHelps)
    class ConsolidatedHelpGroup(
        name: String,
        private val consolidatedNames: List<String>,
        optionsHelps: List<CliOption>
    ) : HelpGroup(name, optionsHelps) {
        override fun displayName(): String {
            return (listOf(super.displayName()) + consolidatedNames).joinToString(", ")
        }
    }

    class RefHelpGroup(
        name: String,
        optionsHelps: List<CliOption>,
        private val refName: String,
        private val valueChanged: List<CliOption>,
    ) : HelpGroup(name, optionsHelps) {
        override fun printConsoleHeader(out: PrintStream) {
            out.print("  ")
            // No added options means the group differs from refName only by changed options;
            // otherwise the header depends on whether any were changed.
            if (optionHelps.isEmpty()) {
                out.println(FrontendMessages.getMessage("help.with.changed.options", refName))
            } else if (valueChanged.isEmpty()) {
                out.println(FrontendMessages.getMessage("help.additional.options", refName))
            } else {
                out.println(FrontendMessages.getMessage("help.additional.or.changed.options", refName))
            }
        }

        /**
         * A ref group with only changed options still prints its header and options.
         */
        override fun hasOptions(): Boolean {
            return super.hasOptions() || valueChanged.isNotEmpty()
        }

        override fun printOptions(exportHandler: HelpGrouper) {
            // Changed options come before the added ones.
            HelpOptions.printOptions(valueChanged, OptionFilter { exportHandler.accept(it) })
            super.printOptions(exportHandler)
        }

        /**
         * Determine how many options it takes to show this ref-group
         */
        fun countOptions() = optionHelps.size + valueChanged.size
    }

    abstract class HelpGrouper {
        open fun accept(optionHelp: CliOption): Boolean {
            return true
        }

        open fun group(targetMapping: Map<String, List<CliOption>>): List<HelpGroup> {
            val helps = mutableListOf<HelpGroup>()

            val pending = LinkedList(targetMapping.toList())
            while (pending.isNotEmpty()) {
                // pick the first
                val (name, options) = pending.removeFirst()
                // all with the same definition is consolidated
                val consolidatedNames = mutableListOf<String>()
                val refHelpGroups = mutableListOf<HelpGroup>()

                // Every later target whose option list equals this one is removed from pending and
                // printed as an extra name on the same group.
                pending.removeIf { (pendingName, pendingOptions) ->
                    if (options == pendingOptions) {
                        consolidatedNames.add(pendingName)
                        true
                    } else {
                        false
                    }
                }

                val help =
                    if (consolidatedNames.isEmpty())
                        SimpleHelpGroup(name, options)
                    else
                        ConsolidatedHelpGroup(name, consolidatedNames, options)
                helps.add(help)
                // refHelpGroups is never filled in this method, so this adds nothing.
                helps.addAll(refHelpGroups)
            }

            return helps
        }
    }

    class DefaultHelpGrouper : HelpGrouper()
    class UniqueHelpGrouper : HelpGrouper() {
        private val seenHelps = mutableSetOf<String>()

        override fun accept(optionHelp: CliOption): Boolean {
            // Set.add returns false for a help text already printed, so each text appears only
            // once across all groups in one run.
            return seenHelps.add(optionHelp.help)
        }

        /**
         * We want to differentiate exports by showing the same options only once (if they are not mutually exclusive).
         * We try to iterate over the members of a group and use the first, that has the maximal overlap to the later.
         * We want to show the options as an addition or changed option to the others.
         */
        override fun group(targetMapping: Map<String, List<CliOption>>): List<HelpGroup> {
            val helps = super.group(targetMapping)

            // map to the reference
            val memberOf = mutableMapOf<HelpGroup, RefHelpGroup?>()
            // Only groups earlier in the list are candidates, so the first group is always printed
            // in full and later groups can refer back to it.
            for (f2 in helps) {
                val previous = helps.takeWhile { it != f2 }
                val closestOverlap = previous
                    .mapNotNull { f1 -> buildRefGroup(f1, f2) }
                    .minByOrNull { it.countOptions() }
                memberOf[f2] = closestOverlap
            }

            // return the reference group where one was found
            return helps.map { memberOf[it] ?: it }
        }

        private fun buildRefGroup(f1: HelpGroup, f2: HelpGroup): RefHelpGroup? {
            val f1Options = f1.optionHelps.toMutableList()
            val f2Options = f2.optionHelps.toMutableList()

            val replaced = pairOptions(f2Options, f1Options)
            // Consider using a previous group, if more than one of its options is left and fewer options were replaced than left
            if (f1Options.size > 1 && replaced.size < f1Options.size) {
                val diffSign = f2Options.size - f1Options.size
                // Only within 3 options of size difference, and only if f2 contains every
                // remaining reference option unchanged.
                if (abs(diffSign) <= 3 && f2Options.containsAll(f1Options)) {
                    // show this group using an already seen group in a compact way
                    // the display list holds the added options that were not replaced
                    val displayList = mutableListOf<CliOption>()
                    // Options in f2 but not in the reference; those sharing a name with a replaced
                    // option are skipped because they are already printed as changed.
                    for (opt in f2Options - f1Options)
                        if (!replaced.any { it.name == opt.name })
                            displayList.add(opt)
                    return RefHelpGroup(f2.name, displayList, f1.name, replaced)
                }
            }
            return null
        }

        /**
         * Pairs up the referenceList with the otherList and returns the matched options of the otherList.
         * It changes the referenceList by removing the matched entries.
         */
        private fun pairOptions(otherList: MutableList<CliOption>, referenceList: MutableList<CliOption>): List<CliOption> {
            // let each option from the reference list pick the first option of the other list with the same name but a different definition
            val replaceList = referenceList
                .mapNotNull { ref ->
                    val opt = otherList.firstOrNull { it.name == ref.name && it != ref }
                    // The map is keyed by the reference option, so when several reference options
                    // share a name each can pick the same counterpart.
                    if (opt == null) null else ref to opt
                }.toMap()
            // keep unmatched
            referenceList.removeAll(replaceList.keys)
            return replaceList.values.toList()
        }
    }
}
