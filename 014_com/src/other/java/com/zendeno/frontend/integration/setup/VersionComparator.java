/*
 * Orders server integrations by lowercase name so that entries of the same product sort together
 * with the newest version first; the wizard page uses it to sort its list.
 */
package com.zendeno.frontend.integration.setup;

import com.zendeno.frontend.integration.ServerIntegration;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionComparator implements Comparator {
  /**
   * Group 1 is the text before the version (no dots), then a space or v, the major number, an
   * optional .minor, and the rest. For "tomcat 9.0" the groups are tomcat, 9, 0 and an empty rest.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("([^\\.]+)[ v](\\d+)(?:\\.(\\d+))?(.*)");
  /**
   * Reused matchers are reset on each call, so one instance carries mutable state between compare
   * calls.
   */
  private Matcher firstMatcher = VERSION_PATTERN.matcher("");
  private Matcher secondMatcher = VERSION_PATTERN.matcher("");

  public int compareVersions(ServerIntegration first, ServerIntegration second) {
    String firstName = first.getName().toLowerCase();
    String secondName = second.getName().toLowerCase();
    firstMatcher.reset(firstName);
    secondMatcher.reset(secondName);
    // Names without a version, or of different products, fall back to plain lowercase name order.
    if (!(firstMatcher.matches() && secondMatcher.matches())) return firstName.compareTo(secondName);
    if (!firstMatcher.group(1).equals(secondMatcher.group(1))) return firstName.compareTo(secondName);
    int firstMajorVersion = Integer.parseInt(firstMatcher.group(2));
    int secondMajorVersion = Integer.parseInt(secondMatcher.group(2));
    // The reversed subtraction puts higher versions first: for tomcat 10.1 against tomcat 9.0 it
    // gives 9 - 10 = -1, so 10.1 sorts first.
    if (firstMajorVersion != secondMajorVersion) return secondMajorVersion - firstMajorVersion;
    // Minor numbers count only when both names have one; when a minor is missing or both are
    // equal, the remaining text decides lexically.
    if (firstMatcher.group(3) != null && secondMatcher.group(3) != null) {
      int firstMinorVersion = Integer.parseInt(firstMatcher.group(3));
      int secondMinorVersion = Integer.parseInt(secondMatcher.group(3));
      if (firstMinorVersion != secondMinorVersion) return secondMinorVersion - firstMinorVersion;
    }
    return firstMatcher.group(4).compareTo(secondMatcher.group(4));
  }

  /**
   * Raw Comparator entry point; both elements must be ServerIntegration.
   */
  public int compare(Object o1, Object o2) {
    return compareVersions((ServerIntegration)o1, (ServerIntegration)o2);
  }
}
