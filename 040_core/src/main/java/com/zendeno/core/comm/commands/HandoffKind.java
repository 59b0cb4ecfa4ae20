/*
 * Lists the kinds of thread handoff the profiler can track, each with a short label, a numeric id
 * and an HTML description of where the call site and execution site lie. Ids do not follow
 * declaration order: THREAD_START has id 1 though it is declared last, and EXECUTOR, AWT and SWT
 * have ids 2 to 4. fromId maps an id back to its constant, toEnumSet turns any collection of kinds
 * into a set, and toString shows the label.
 */
package com.zendeno.core.comm.commands;

import java.util.Collection;

import net.sf.retrotranslator.runtime.java.lang.Enum_;
import net.sf.retrotranslator.runtime.java.util.EnumSet_;

public final class HandoffKind extends Enum_<HandoffKind> {

    /**
     * Descriptions contain HTML markup in b and tt tags, which appears as literal tags wherever
     * the text is shown as plain text.
     */
    public static final HandoffKind EXECUTOR = new HandoffKind("EXECUTOR", 0, "Executors", 2, "The <b>call site</b> is the last profiled method before a task is handed off to an executor service from the <tt>java.util.concurrent</tt> package. The <b>execution site</b> is in the thread that executes the task.");
    public static final HandoffKind AWT = new HandoffKind("AWT", 1, "AWT", 3, "The <b>call site</b> is last profiled method before a deferred action is posted to the AWT event queue with <tt>EventQueue.invokeLater(...)</tt> or similar. The <b>execution site</b> is always in the event dispatch thread.");
    public static final HandoffKind SWT = new HandoffKind("SWT", 2, "SWT", 4, "The <b>call site</b> is the last profiled method before a deferred action is posted on the UI thread with <tt>Display.getDefault().asyncExec(...)</tt> or similar. The <b>execution site</b> is always in the UI thread. ");
    public static final HandoffKind THREAD_START = new HandoffKind("THREAD_START", 3, "Thread start", 1, "The <b>call site</b> is the last profiled method before <tt>Thread.start()</tt> is called. The <b>execution site</b> is a a top-level node in the started thread. If multiple threads are merged, each recorded execution site is still displayed separately.");
    private String label;
    private int id;
    private String description;
    private static final HandoffKind constants[] = {
        EXECUTOR, AWT, SWT, THREAD_START
    };

    public static HandoffKind[] values(){
        return constants.clone();
    }

    public static HandoffKind valueOf(String s){
        return (HandoffKind) Enum_.valueOf(HandoffKind.class, s);
    }

    /**
     * Unknown ids such as 0 or 5 give null rather than an exception.
     */
    public static HandoffKind fromId(int id){
        for(int i = 0, len = constants.length; i < len; i++){
            final HandoffKind f = constants[i];
            if(f.getId() == id){
                return f;
            }
        }

        return null;
    }

    public static EnumSet_<HandoffKind> toEnumSet(Collection<HandoffKind> collection){
        // copyOf cannot take the element type from an empty plain collection, so the empty case
        // builds the set from the class instead. A null collection fails here with a
        // NullPointerException.
        if(collection.size() == 0){
            return EnumSet_.noneOf(HandoffKind.class);
        }
        else{
            return EnumSet_.copyOf(collection);
        }
    }

    private HandoffKind(String name, int ordinal, String label, int id, String description){
        super(name, ordinal);
        this.label = label;
        this.id = id;
        this.description = description;
    }

    public int getId(){
        return id;
    }

    public String getDescription(){
        return description;
    }

    public String toString(){
        return label;
    }

    // registers the constants with the retrotranslator enum runtime
    static {
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(HandoffKind.class, values());
    }
}
