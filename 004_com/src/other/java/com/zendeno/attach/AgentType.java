package com.zendeno.attach;

import com.welneria.framework.lookup.NameLookup;

/**
 * <p>An agent that is attached at runtime is either a Java agent that implements
 * <code>public static void agentmain(String args, Instrumentation inst)</code> or a
 * native agent that exports the method
 * <code>JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM* vm, char *options, void* reserved)</code>.</p>
 */
public enum AgentType {

    /**
     * This agent type denotes a Java agent that implements the method
     * <code>public static void agentmain(String args, Instrumentation inst)</code>
     */
    JAVA("Java agent"),
    
    /**
     * This agent type denotes a native agent that exports the function
     * <code>JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM* vm, char *options, void* reserved)</code> and
     * resides in a shared library
     */
    NATIVE("Native agent");


    /**
     * Resolves command-line names to constants; built from values() at class init.
     */
    private static NameLookup<AgentType> TYPE_LOOKUP = new NameLookup<AgentType>(values());

    /**
     * Returns whatever NameLookup yields for an unmatched name; attachAgent then throws on an
     * unhandled type.
     */
    public static AgentType lookup(String s) {
        return TYPE_LOOKUP.lookup(s);
    }

    /**
     * Only used for toString, not for lookup.
     */
    private String description;


    /**
     * The description is English text and is not localized.
     */
    AgentType(String description) {
        this.description = description;
    }

    /**
     * Return the English description of this agent type.
     * @return the English description
     */
    @Override
    public String toString() {
        // Returns the description, not the constant name.
        return description;
    }

}
