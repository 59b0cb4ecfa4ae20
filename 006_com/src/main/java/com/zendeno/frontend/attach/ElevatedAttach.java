/*
 * Runs JVM listing and agent loading through the elevated helper client instead of in this
 * process. listJvms executes a lister task and flags every returned target for plain attach.
 * attachAgent executes an agent load task and turns helper and remote failures into the attach
 * exceptions it declares.
 */
package com.zendeno.frontend.attach;

import com.zendeno.attach.AgentType;
import com.zendeno.frontend.elevation.AccessDeniedException;
import com.zendeno.frontend.elevation.HelperClient;
import com.zendeno.frontend.elevation.NoElevationException;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Properties;

public class ElevatedAttach {

    public static List listJvms() throws IOException, NoElevationException, AccessDeniedException {
        HelperClient client = HelperClient.getInstance();
        List jvms = (List) client.execute(new AttachableVmLister());

        // Each target came back from the helper, so it is flagged to use plain attach; the list
        // returned is the same list that was flagged.
        for (JvmAttachTarget attachTarget : (List<JvmAttachTarget>) jvms) {
            attachTarget.setUsePlainAttach(true);
        }

        return jvms;
    }

    public static Properties attachAgent(JvmAttachTarget attachTarget, AgentType agentType, String agentFileName,
            String options) throws IOException, AgentLoadException, AgentInitializationException,
            AttachNotSupportedException {
        try {
            HelperClient client = HelperClient.getInstance();
            return (Properties) client.execute(new AgentLoadTask(agentType, agentFileName, options, attachTarget));
        } catch (NoElevationException e) {
            throw new AgentLoadException("uac cancelled");
        } catch (AccessDeniedException e) {
            throw new AgentLoadException("access denied to service");
        } catch (RemoteException e) {
            // The remote call wraps failures from the attach itself, and unwrapping the cause lets
            // callers catch the declared attach exceptions. Any other cause rethrows the
            // RemoteException, which is an IOException.
            if (e.getCause() instanceof AgentInitializationException)
                throw (AgentInitializationException) e.getCause();
            else if (e.getCause() instanceof AgentLoadException)
                throw (AgentLoadException) e.getCause();
            else if (e.getCause() instanceof AttachNotSupportedException)
                throw (AttachNotSupportedException) e.getCause();
            else
                throw e;
        }
    }

}
