package com.zendeno.agent.util;

/**
 * How the name of a filter rule is matched against a class name. A name ending with '.' stands
 * for a package and everything below it, a name ending with '*' for every class that starts with
 * the rest; any other name matches that class and its inner classes.
 */
public class AgentFilters {

    public static final AgentFilters DEFAULT = new AgentFilters(false);

    private final boolean ignoreCase;

    public AgentFilters(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    /**
     * An empty name matches nothing.
     */
    public boolean matches(String name, String className) {
        if (name == null || className == null) {
            return false;
        }
        name = name.trim();
        if (name.isEmpty()) {
            return false;
        }
        if (ignoreCase) {
            name = name.toLowerCase();
            className = className.toLowerCase();
        }
        if (name.endsWith("*")) {
            return className.startsWith(name.substring(0, name.length() - 1));
        }
        if (name.endsWith(".")) {
            return className.startsWith(name);
        }
        if (!className.startsWith(name)) {
            return false;
        }
        return className.length() == name.length() || className.charAt(name.length()) == '$' || className.charAt(name.length()) == '.';
    }
}
