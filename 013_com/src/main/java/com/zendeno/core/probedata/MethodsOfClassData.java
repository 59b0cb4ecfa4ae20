/*
 * Reads whether a class was found and, if it was, a flag-terminated list of its methods, each
 * given as name, signature and an abstract-or-native flag. Every method is added to the full list,
 * and methods that are neither abstract nor native are also added to the concrete list. Getters
 * return read-only views of the two lists.
 */
package com.zendeno.core.probedata;

import com.zendeno.agent.io.AgentDataInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MethodsOfClassData extends ProbeData
{
    /**
     * False when the class was reported as not found; both method lists then stay empty and no
     * method entries are read.
     */
    private boolean found;

    private final List<LiveMethod> methods = new ArrayList<LiveMethod>();
    private final List<LiveMethod> concreteMethods = new ArrayList<LiveMethod>();

    @Override
    public void readFrom(AgentDataInput in, int version) throws IOException
    {
        found = in.readBoolean();

        if (found)
        {
            // Each method entry is preceded by a true flag, and a false flag ends the list.
            while (in.readBoolean())
            {
                LiveMethod liveMethod = new LiveMethod(in);
                methods.add(liveMethod);
                // The concrete list is a subset of the full list, in the same order.
                if (!liveMethod.isAbstractOrNative())
                {
                    concreteMethods.add(liveMethod);
                }
            }
        }
    }

    public boolean isFound()
    {
        return found;
    }

    public List<LiveMethod> getMethods()
    {
        // An unmodifiable view over the backing list, so callers cannot add or remove methods but
        // do see entries read later.
        return Collections.unmodifiableList(methods);
    }

    public List<LiveMethod> getConcreteMethods()
    {
        return Collections.unmodifiableList(concreteMethods);
    }

    public static class LiveMethod
    {
        private final String name;
        private final String signature;
        private final boolean abstractOrNative;

        /**
         * A method built without input has an empty name and signature and counts as concrete.
         */
        public LiveMethod()
        {
            name = "";
            signature = "";
            abstractOrNative = false;
        }

        /**
         * Consumes the fields in stream order: name, signature, then the abstract-or-native flag.
         */
        public LiveMethod(AgentDataInput in) throws IOException
        {
            name = in.readUTF();
            signature = in.readUTF();
            abstractOrNative = in.readBoolean();
        }

        public String getName()
        {
            return name;
        }

        public String getSignature()
        {
            return signature;
        }

        public boolean isAbstractOrNative()
        {
            return abstractOrNative;
        }

        @Override
        public String toString()
        {
            return "LiveMethod{" +
                "name='" + name + '\'' +
                ", signature='" + signature + '\'' +
                ", abstractOrNative=" + abstractOrNative +
                '}';
        }
    }

    @Override
    public boolean isAggregated()
    {
        return false;
    }

    @Override
    public boolean isTimed()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return "MethodsOfClassData{" +
            "found=" + found +
            ", methods=" + methods +
            "} " + super.toString();
    }
}
