/*
 * Trigger action that waits a set time and then runs the actions queued after it. On the normal
 * path, the wait and the queued actions run on a new daemon thread, so execute returns at once. On
 * the immediate path, the calling thread sleeps and the queued actions are not run.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SleepAction extends TriggerAction implements ImmediateAction
{
    private long sleepTime;
    private List<TriggerAction> subsequentActions;

    public SleepAction(XMLElement element)
    {
        subsequentActions = new ArrayList<TriggerAction>();
        // TriggerManager turns the time and its unit into milliseconds.
        sleepTime = TriggerManager.getTimeMillis(element.getIntAttribute("time"), element.getStringAttribute("timeUnit"));
    }

    public void addSubsequentAction(TriggerAction action)
    {
        // Actions run in the order they were added.
        subsequentActions.add(action);
    }

    public void execute()
    {
        Thread sleepThread = new Thread("_zendeno_trigger_sleep")
        {
            {
                // The thread is a daemon, so a pending sleep does not keep the JVM alive.
                setDaemon(true);
            }

            public void run()
            {
                // An interrupt only prints a stack trace, so the queued actions still run after an
                // interrupted sleep.
                sleepNow();
                for (Iterator iterator = subsequentActions.iterator(); iterator.hasNext();)
                {
                    final TriggerAction action = (TriggerAction)iterator.next();
                    action.execute();
                }
            }
        };
        sleepThread.start();
    }

    private void sleepNow()
    {
        try
        {
            Thread.sleep(sleepTime);
        }
        catch(InterruptedException ex)
        {
            ex.printStackTrace();
        }
    }

    public void executeImmediate()
    {
        sleepNow();
        // Queued actions are only reported on stderr here; none of them is executed.
        if(!subsequentActions.isEmpty())
            System.err.println("ZendeNo> ERROR: Sleep trigger action contains subsequent actions, but was executed immediately.");
    }


}
