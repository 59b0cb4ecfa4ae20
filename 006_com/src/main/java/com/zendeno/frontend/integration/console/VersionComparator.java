/*
 * Orders IntegrationType entries by lowercased name, sorting versions of the same product newest
 * first. Both names are parsed with one pattern into product, major, optional minor and suffix.
 * Names that don't match, or that belong to different products, fall back to plain string order.
 */
package com.zendeno.frontend.integration.console;

import com.zendeno.frontend.integration.IntegrationType;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionComparator implements Comparator {
    private static final Pattern VERSION_PATTERN = Pattern.compile("([^\\.]+) (\\d+)(?:\\.(\\d+))?(.*)");

    /**
     * Both matchers are reused by every comparison through reset, so one instance must not compare
     * on two threads at once.
     */
    private Matcher firstMatcher;
    private Matcher secondMatcher;

    public VersionComparator() {
        firstMatcher = VERSION_PATTERN.matcher("");
        secondMatcher = VERSION_PATTERN.matcher("");
    }

    // same product names sort by descending major and minor version
    public int compareVersions(IntegrationType type1, IntegrationType type2) {
        String name1 = type1.getName().toLowerCase();
        String name2 = type2.getName().toLowerCase();
        firstMatcher.reset(name1);
        secondMatcher.reset(name2);
        if (!firstMatcher.matches() || !secondMatcher.matches()) {
            return name1.compareTo(name2);
        }
        if (!firstMatcher.group(1).equals(secondMatcher.group(1))) {
            return name1.compareTo(name2);
        }
        int number1 = Integer.parseInt(firstMatcher.group(2));
        int number2 = Integer.parseInt(secondMatcher.group(2));
        if (number1 != number2) {
            return number2 - number1;
        }
        // Minor numbers count only if both names have one. For example, "websphere 6.1" vs
        // "websphere 6.0" returns 0 - 1 = -1, putting 6.1 first. "websphere 6" vs "websphere 6.1"
        // goes on to the suffixes, which are both empty, so the result is 0.
        if (firstMatcher.group(3) != null && secondMatcher.group(3) != null) {
            number1 = Integer.parseInt(firstMatcher.group(3));
            number2 = Integer.parseInt(secondMatcher.group(3));
            if (number1 != number2) {
                return number2 - number1;
            }
        }
        return firstMatcher.group(4).compareTo(secondMatcher.group(4));
    }

    @Override
    public int compare(Object o1, Object o2) {
        IntegrationType type1 = (IntegrationType) o1;
        IntegrationType type2 = (IntegrationType) o2;
        return compareVersions(type1, type2);
    }
}
