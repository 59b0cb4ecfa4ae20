/*
 * Reads the methods of one class from an agent reply. The reply holds a found flag and, only if
 * that flag is set, a boolean-prefixed list of name, signature and abstract-or-native entries.
 * Every entry goes into methods, and those with the flag clear also go into nonAbstractMethods.
 * Both lists keep stream order and are exposed only through read-only views.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MethodsOfClassData extends ProfilingData {

    private boolean found;

    private final List<LiveMethod> methods = new ArrayList<LiveMethod>();

    private final List<LiveMethod> nonAbstractMethods = new ArrayList<LiveMethod>();

    @Override
    public void readFrom(AgentEvent in, int protocolVersion) throws IOException {
        // When found is false nothing more is read, so both lists stay empty.
        found = in.readBoolean();
        if (found) {
            // Each entry is preceded by true, and a false ends the list.
            while (in.readBoolean()) {
                LiveMethod liveMethod = new LiveMethod(in);
                methods.add(liveMethod);
                // Abstract or native methods are kept out of the second list only.
                if (!liveMethod.isAbstractOrNative()) {
                    nonAbstractMethods.add(liveMethod);
                }
            }
        }
    }

    public boolean isFound() {
        return found;
    }

    /**
     * The returned view follows the backing list but rejects changes from callers.
     */
    public List<LiveMethod> getMethods() {
        return Collections.unmodifiableList(methods);
    }

    public List<LiveMethod> getNonAbstractMethods() {
        return Collections.unmodifiableList(nonAbstractMethods);
    }

    public static class LiveMethod {

        private final String name;
        private final String signature;
        private final boolean abstractOrNative;

        /**
         * Builds a placeholder entry with empty strings and a false flag.
         */
        public LiveMethod() {
            this.name = "";
            this.signature = "";
            this.abstractOrNative = false;
        }

        /**
         * Consumes two UTF strings and then a boolean, in that order.
         */
        public LiveMethod(AgentEvent in) throws IOException {
            name = in.readUTF();
            signature = in.readUTF();
            abstractOrNative = in.readBoolean();
        }

        public String getName() {
            return name;
        }

        public String getSignature() {
            return signature;
        }

        public boolean isAbstractOrNative() {
            return abstractOrNative;
        }

        @Override
        public String toString() {
            return "LiveMethod{" + "name='" + name + '\'' + ", signature='" + signature + '\'' + ", abstractOrNative=" + abstractOrNative + '}';
        }
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public String toString() {
        // Only found and methods are printed, followed by the superclass text.
        return "MethodsOfClassData{" + "found=" + found + ", methods=" + methods + "} " + super.toString();
    }

}
