/*
 * Collects MBeans from the servers MBeanManager knows about and encodes them as byte arrays: a
 * gzip-compressed full snapshot, a name list, one MBean's info and attributes, or the reply to an
 * operation or attribute-set request. Every method except takeSnapshot writes into one shared
 * static buffer, resetting it first, so two calls running at once would interleave their bytes.
 * getData, invokeOperation and setAttribute return null when MBeanManager reports itself
 * unavailable. Platform MBeans are registered on demand by takeSnapshot and getList.
 */
package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.protocol.ReaderUtil;
import com.zendeno.agent.mbean.MBeanFilterFactory;
import com.zendeno.agent.mbean.MBeanInfoSerializer;
import com.zendeno.agent.mbean.MBeanManager;
import com.zendeno.agent.util.filter.pattern.matcher.NameFilter;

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

/**
 * Static entry points that serialize MBean data and MBean requests into byte arrays.
 */
public class MBeanCommunication
{
    /**
     * Read once at class load; when true, platform MBeans are never registered whatever callers
     * pass.
     */
    private static final boolean NO_PLATFORM_MBEAN = Boolean.getBoolean("zendeno.noPlatformMBean");

    /**
     * Shared by getList, getData, invokeOperation and setAttribute; each resets it before writing
     * and returns a copy of its contents.
     */
    private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private static DataOutputStream      out    = new DataOutputStream(buffer);

    /**
     * Output is an int header, then for each accepted MBean a true flag, its canonical name, full
     * info and attribute values, ended by a false flag, all gzip-compressed.
     */
    static byte[] takeSnapshot(boolean register_platform_mbeans,
                               String[] objectNames,
                               boolean exclude) throws IOException
    {
        createPlatform(register_platform_mbeans);
        NameFilter nameFilter = MBeanFilterFactory.createFilter(objectNames, exclude);

        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
        // This local stream shadows the static one, so a snapshot never touches the shared buffer.
        DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bufferStream));
        out.writeInt(69);

        try
        {
            for(MBeanServer mBeanServer : MBeanManager.getServers())
            {
                Set<ObjectName> allBeanObjectNames = null;
                try
                {
                    // Null name and null query select every MBean; if the query fails, the error
                    // is reported and that server is skipped.
                    allBeanObjectNames = mBeanServer.queryNames(null, null);
                }
                catch (Throwable t)
                {
                    MBeanManager.getErrorHandler().handle(t);
                }
                if(allBeanObjectNames != null)
                {
                    for(ObjectName objectName : allBeanObjectNames)
                    {
                        // The server's own delegate MBean is left out of the snapshot.
                        if(MBeanServerDelegate.DELEGATE_NAME.equals(objectName))
                        {
                            continue;
                        }
                        String canonicalName = objectName.getCanonicalName();
                        // A null or FALSE result from the filter skips the MBean.
                        if(nameFilter.apply(canonicalName) == Boolean.TRUE)
                        {
                            MBeanInfo mBeanInfo = null;
                            AttributeList attributeList = null;
                            try
                            {
                                mBeanInfo = mBeanServer.getMBeanInfo(objectName);
                                if(mBeanInfo != null)
                                {
                                    attributeList = MBeanManager.getAttributes(objectName,
                                                                               mBeanServer,
                                                                               mBeanInfo);
                                }
                            }
                            catch (Throwable t)
                            {
                                MBeanManager.getErrorHandler().handle(t);
                            }
                            // Nothing is written until both info and attributes were read, so an
                            // MBean that failed in either step is omitted rather than written
                            // partially.
                            if(attributeList != null)
                            {
                                out.writeBoolean(true);
                                out.writeUTF(canonicalName);
                                MBeanInfoSerializer.writeMBeanInfo(out, mBeanInfo, true);
                                MBeanInfoSerializer.writeAttributeValues(out, mBeanInfo, attributeList);
                            }
                        }
                    }
                }
            }
            out.writeBoolean(false);
            // Closing finishes the gzip trailer; the array is only complete after this.
            out.close();
            return bufferStream.toByteArray();
        }
        catch(Throwable e)
        {
            MBeanManager.getErrorHandler().handle(e);
            // A failure while writing yields null instead of a partial array.
            return null;
        }
    }

    private static void createPlatform(boolean register_platform_mbeans)
    {
        if(register_platform_mbeans && !NO_PLATFORM_MBEAN)
        {
            MBeanManager.registerPlatformMBeans();
        }
    }

    static byte[] getList(boolean register_platform_mbeans) throws IOException
    {
        createPlatform(register_platform_mbeans);
        
        buffer.reset();
        
        long start = System.nanoTime();
        MBeanManager.MList mList = MBeanManager.getMBeanList();
        // The nanoseconds spent building the list come first, e.g. a 2 ms lookup writes 2000000.
        out.writeLong(System.nanoTime() - start);

        out.writeBoolean(mList.isComplete());
        out.writeBoolean(mList.hasNames());
        // Names follow only when hasNames is true, so a reader must check that flag before reading
        // the count.
        if(mList.hasNames())
        {
            Set<String> names = mList.getNames();
            out.writeInt(names.size());
            for(String name : names)
            {
                MBeanInfoSerializer.writeName(out, name);
            }
        }
        return buffer.toByteArray();
    }
    
    static byte[] getData(String name, boolean send_mbean_info, boolean send_attrs) throws IOException
    {
        if(!MBeanManager.available)
        {
            return null;
        }
        buffer.reset();
        MBeanInfo mbi = null;
        AttributeList attrs = null;
        // A failed lookup is reported and leaves mbi or attrs null; the flags below are still
        // written and the serializer receives those nulls.
        try
        {
            ObjectName on = ObjectName.getInstance(name);
            MBeanServer s = MBeanManager.findServer(on);
            if(s != null)
            {
                // Info is fetched even when only attributes are requested, because getAttributes
                // and writeAttributeValues both take it.
                mbi = s.getMBeanInfo(on);
                if(mbi != null && send_attrs)
                {
                    attrs = MBeanManager.getAttributes(on, s, mbi);
                }
            }
        }
        catch(Throwable e)
        {
            MBeanManager.getErrorHandler().handle(e);
        }
        if(send_mbean_info)
        {
            out.writeBoolean(true);
            MBeanInfoSerializer.writeMBeanInfo(out, mbi, false);
        }
        else
        {
            out.writeBoolean(false);
            
        }
        if(send_attrs)
        {
            out.writeBoolean(true);
            MBeanInfoSerializer.writeAttributeValues(out, mbi, attrs);
        }
        else
        {
            out.writeBoolean(false);
        }

        return buffer.toByteArray();
    }
    
    static byte[] invokeOperation(byte[] data) throws IOException
    {
        if(!MBeanManager.available)
        {
            return null;
        }
        OperationRequest request = new OperationRequest();
        // The request is decoded with version 69 before the shared buffer is reset, so the
        // handler's reply is the only content returned.
        request.readBody(new ReaderUtil(new ByteArrayInputStream(data)), 69);
        OperationInvoker operationHandler = new OperationInvoker();
        buffer.reset();
        operationHandler.handle(request, out);
        return buffer.toByteArray();
    }
    
    static byte[] setAttribute(byte[] data) throws IOException
    {
        if(!MBeanManager.available)
        {
            return null;
        }
        AttributeRequest request = new AttributeRequest();
        // Same sequence as invokeOperation, with AttributeSetter handling the decoded request.
        request.readBody(new ReaderUtil(new ByteArrayInputStream(data)), 69);
        AttributeSetter attributeSetter = new AttributeSetter();
        buffer.reset();
        attributeSetter.handle(request, out);
        return buffer.toByteArray();
    }
}
