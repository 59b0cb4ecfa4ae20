/*
 * Response listing the methods of a class. readFrom reads a found flag and, only when it is set, a
 * sequence of method entries. Every entry is kept in methods, and those not abstract or native are
 * also kept in concreteMethods. The getters return read-only views of both lists.
 */
package com.zendeno.core.data;

import com.zendeno.agent.protocol.ProtocolInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MethodsOfClassData extends CommandResponse {
    /**
     * Name, signature and abstract-or-native flag of one method. The no-argument form gives empty
     * strings and false.
     */
    public static class LiveMethod {
        private final String name;
        private final String signature;
        private final boolean abstractOrNative;

        public LiveMethod() {
            name = "";
            signature = "";
            abstractOrNative = false;
        }

        /**
         * Reads two UTF strings and then a boolean. This order must match the stream.
         */
        public LiveMethod(ProtocolInputStream iStream) throws IOException {
            name = iStream.readUTF();
            signature = iStream.readUTF();
            abstractOrNative = iStream.readBoolean();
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
            return "LiveMethod{" +
                    "name='" + name + '\'' +
                    ", signature='" + signature + '\'' +
                    ", abstractOrNative=" + abstractOrNative +
                    '}';
        }
    }

    /**
     * false when the agent did not find the class. Both lists then stay empty.
     */
    private boolean found;
    private final List<LiveMethod> methods = new ArrayList<LiveMethod>();
    private final List<LiveMethod> concreteMethods = new ArrayList<LiveMethod>();

    @Override
    public void readFrom(ProtocolInputStream iStream, int protocolVersion) throws IOException {
        super.readFrom(iStream, protocolVersion);
        found = iStream.readBoolean();
        if (found) {
            // Each entry is preceded by a true boolean, and a false ends the list.
            while (iStream.readBoolean()) {
                LiveMethod method = new LiveMethod(iStream);
                methods.add(method);
                if (!method.isAbstractOrNative()) {
                    concreteMethods.add(method);
                }
            }
        }
    }

    public boolean isFound() {
        return found;
    }

    public List<LiveMethod> getMethods() {
        // The view shows later additions but rejects changes made through it.
        return Collections.unmodifiableList(methods);
    }

    public List<LiveMethod> getConcreteMethods() {
        return Collections.unmodifiableList(concreteMethods);
    }

    @Override
    public boolean isSnapshot() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public String toString() {
        // concreteMethods is not printed, because every element of it is also in methods.
        return "MethodsOfClassData{" +
                "found=" + found +
                ", methods=" + methods +
                "} " + super.toString();
    }
}
