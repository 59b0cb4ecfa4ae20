/*
 * Answers MBean requests with byte arrays: a gzip snapshot of selected MBeans with their info and
 * attribute values, a list of MBean names, the info and attributes of one MBean, and the replies
 * to decoded operation and attribute-set requests. getData, invokeOperation and setAttribute
 * return null until MBeanSupport.initialized is set, while takeSnapshot and getList first start
 * the platform server when asked. Every method but takeSnapshot writes into the shared static
 * stream and resets it first, so the returned array holds only that call's bytes.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.mbean.MBeanSerializer;
import com.zendeno.agent.mbean.MBeanSupport;
import com.zendeno.agent.mbean.PathParser;
import com.zendeno.agent.serialization.StreamSnapshotInput;
import com.zendeno.agent.util.support.function.filter.PathFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.ObjectName;

public class MBeanCommunication {
    /**
     * Read once at class load; when the system property zendeno.noPlatformMBean is true,
     * createPlatform never initializes the platform server.
     */
    private static final boolean NO_PLATFORM_MBEAN = Boolean.getBoolean("zendeno.noPlatformMBean");

    // Shared output buffer, reset for each call
    private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Writes through to the shared buffer, so buffer.reset() before each reply drops any earlier
     * output.
     */
    private static DataOutputStream out = new DataOutputStream(buffer);

    /**
     * Inside the gzip wrapper the stream is the int 67, then for each selected MBean a true flag,
     * its canonical name, its info and its attribute values, ending with false. Returns null if
     * anything outside the per-server and per-MBean guards throws.
     */
    static byte[] takeSnapshot(boolean platform, String[] selectedMBeans, boolean propertyValues) throws IOException {
        createPlatform(platform);

        PathFilter selectedFilter = PathParser.createFilter(selectedMBeans, propertyValues);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(new GZIPOutputStream(buffer));
        // The same value 67 is what invokeOperation and setAttribute pass as the version when
        // reading requests.
        out.writeInt(67);

        try {
            for (MBeanServer server : MBeanSupport.getServers()) {
                Set<ObjectName> names = null;
                try {
                    // A null pattern and query select every name; a server whose query throws is
                    // logged and skipped.
                    names = server.queryNames(null, null);
                } catch (Throwable t) {
                    MBeanSupport.getLogger().error(t);
                }
                if (names != null) {
                    for (ObjectName name : names) {
                        if (MBeanServerDelegate.DELEGATE_NAME.equals(name)) {
                            continue;
                        }
                        String canonicalName = name.getCanonicalName();
                        // Only a result identical to Boolean.TRUE selects the MBean; FALSE or null
                        // skip it.
                        if (selectedFilter.apply(canonicalName) == Boolean.TRUE) {
                            MBeanInfo info = null;
                            AttributeList attributes = null;
                            try {
                                info = server.getMBeanInfo(name);
                                if (info != null) {
                                    attributes = MBeanSupport.getAttributes(name, server, info);
                                }
                            } catch (Throwable t) {
                                MBeanSupport.getLogger().error(t);
                            }
                            // attributes stays null when info is null or either call threw, so
                            // such an MBean is left out instead of being written without values.
                            if (attributes != null) {
                                out.writeBoolean(true);
                                out.writeUTF(canonicalName);
                                MBeanSerializer.writeInfo(out, info, true);
                                MBeanSerializer.writeAttributeValues(out, info, attributes);
                            }
                        }
                    }
                }
            }
            out.writeBoolean(false);
            // Closing finishes the gzip trailer; reading the buffer before this would give an
            // incomplete gzip stream.
            out.close();
            return buffer.toByteArray();
        } catch (Throwable t) {
            MBeanSupport.getLogger().error(t);
            return null;
        }
    }

    private static void createPlatform(boolean platform) {
        if (platform && !NO_PLATFORM_MBEAN) {
            MBeanSupport.initPlatformServer();
        }
    }

    static byte[] getList(boolean platform) throws IOException {
        createPlatform(platform);

        buffer.reset();
        // Times only the listMBeans call; the elapsed nanoseconds come first, then the complete
        // flag, the has-names flag and, only when names exist, a count and the names.
        long delay = System.nanoTime();
        MBeanSupport.MBeanList summary = MBeanSupport.listMBeans();
        out.writeLong(System.nanoTime() - delay);
        out.writeBoolean(summary.isComplete());
        out.writeBoolean(summary.hasNames());
        if (summary.hasNames()) {
            Set<String> names = summary.getNames();
            out.writeInt(names.size());
            for (String name : names) {
                MBeanSerializer.writeName(out, name);
            }
        }
        return buffer.toByteArray();
    }

    static byte[] getData(String name, boolean info, boolean attributes) throws IOException {
        // Unlike getList, this does not start the platform server.
        if (!MBeanSupport.initialized) {
            return null;
        }

        buffer.reset();
        MBeanInfo beanInfo = null;
        AttributeList attributeList = null;
        try {
            ObjectName objectName = ObjectName.getInstance(name);
            MBeanServer server = MBeanSupport.findServer(objectName);
            if (server != null) {
                beanInfo = server.getMBeanInfo(objectName);
                // Attributes are fetched only when requested and info was found; any failure,
                // including a malformed name, is logged and leaves the values null.
                if (beanInfo != null && attributes) {
                    attributeList = MBeanSupport.getAttributes(objectName, server, beanInfo);
                }
            }
        } catch (Throwable t) {
            MBeanSupport.getLogger().error(t);
        }
        // Each section is a flag, then its data if requested; after a failed lookup the section is
        // still written, with null passed to the serializer.
        if (info) {
            out.writeBoolean(true);
            MBeanSerializer.writeInfo(out, beanInfo, false);
        } else {
            out.writeBoolean(false);
        }
        if (attributes) {
            out.writeBoolean(true);
            MBeanSerializer.writeAttributeValues(out, beanInfo, attributeList);
        } else {
            out.writeBoolean(false);
        }
        return buffer.toByteArray();
    }

    static byte[] invokeOperation(byte[] bytes) throws IOException {
        if (!MBeanSupport.initialized) {
            return null;
        }

        InvokeOperationRequest request = new InvokeOperationRequest();
        // The request is decoded with version 67; handler.writeTo then resolves the MBean, runs
        // the operation and writes the error strings followed by the result.
        request.read(new StreamSnapshotInput(new ByteArrayInputStream(bytes)), 67);
        InvokeOperationHandler handler = new InvokeOperationHandler();
        buffer.reset();
        handler.writeTo(request, out);
        return buffer.toByteArray();
    }

    static byte[] setAttribute(byte[] bytes) throws IOException {
        if (!MBeanSupport.initialized) {
            return null;
        }

        SetAttributeRequest request = new SetAttributeRequest();
        request.read(new StreamSnapshotInput(new ByteArrayInputStream(bytes)), 67);
        SetAttributeHandler handler = new SetAttributeHandler();
        // Same flow as invokeOperation, but the reply holds only the two error strings.
        buffer.reset();
        handler.writeTo(request, out);
        return buffer.toByteArray();
    }
}
