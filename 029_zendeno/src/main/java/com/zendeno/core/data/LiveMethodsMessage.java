/*
 * Holds a list of methods sent by the remote side: a found flag, then, only when found, a flagged
 * sequence of name, signature and abstract-or-native entries. Reading fills two lists, one with
 * every method and one with only those that are neither abstract nor native, and the getters hand
 * out read-only views of them.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveMethodsMessage extends ProfilingData {

    private boolean found;
    /**
     * Both lists are final and only appended to, so calling read twice on one instance adds the
     * second batch after the first.
     */
    private final List<LiveMethod> methods = new ArrayList<LiveMethod>();
    private final List<LiveMethod> concreteMethods = new ArrayList<LiveMethod>();

    @Override
    public void read(DataReader in, int version) throws IOException
    {
        found = in.readBoolean();
        if (found) {
            // Each method is preceded by a true flag and the list ends at the first false.
            while (in.readBoolean()) {
                LiveMethod m = new LiveMethod(in);
                methods.add(m);
                if (!m.isAbstractOrNative()) {
                    concreteMethods.add(m);
                }
            }
        }
    }

    @Override
    public boolean hasResult()
    {
        return false;
    }

    @Override
    public boolean isReadOnly()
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

    public boolean isFound()
    {
        return found;
    }

    public List<LiveMethod> getMethods()
    {
        // An unmodifiable view: it reflects later additions to the backing list, but callers can't
        // add or remove.
        return Collections.unmodifiableList(methods);
    }

    public List<LiveMethod> getConcreteMethods()
    {
        return Collections.unmodifiableList(concreteMethods);
    }

    public static class LiveMethod {

        private final String name;
        private final String signature;
        private final boolean abstractOrNative;

        /**
         * Empty placeholder with blank name and signature, counted as concrete.
         */
        public LiveMethod() {
            name = "";
            signature = "";
            abstractOrNative = false;
        }

        /**
         * Field order in the stream is name, signature, then the abstract-or-native flag.
         */
        public LiveMethod(DataReader in) throws IOException {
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
            final StringBuilder sb = new StringBuilder();
            sb.append("LiveMethod");
            sb.append("{name='").append(name).append('\'');
            sb.append(", signature='").append(signature).append('\'');
            sb.append(", abstractOrNative=").append(abstractOrNative);
            sb.append('}');
            return sb.toString();
        }
    }
}
