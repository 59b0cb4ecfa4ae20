package com.zendeno.frontend.elevated;

import com.welneria.framework.io.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A command serialized as a class name plus string arguments, then rebuilt reflectively in the
 * helper.
 */
public abstract class RemoteCommand {

   /**
    * Resolved against the working directory, so the helper must be started from the matching
    * directory.
    */
   private static final String jarPath = FileUtils.canonical(new File("../zendeno.jar")).getAbsolutePath();

   /**
    * Create a session.
    * @param server the server requesting the session
    * @param channelId the channel id for the session
    * @return the session
    * @throws IOException if an error occurs during initialization.
    */
   public abstract ChannelSession createSession(HelperServer server, short channelId) throws IOException;

   /**
    * Generate a list of serialized parameters for this command.
    * @return the list of parameters
    */
   protected abstract List<String> getArgs();

   /**
    * Start a process for this command.
    * @return the process
    * @throws IOException if an error occurs during process creation
    */
   public abstract Process startProcess() throws IOException;

   public static RemoteCommand readCommand(DataInputStream dis) throws IOException {
      String cname = dis.readUTF();
      int nargs = dis.readInt();
      List<String> args = new ArrayList<>(nargs);
      for (int i=0; i<nargs; i++) {
         args.add(dis.readUTF());
      }
      try {
         Class jpuserClass = Class.forName(cname);
         // Only classes loaded from the expected jar are instantiated; anything else is rejected
         // before construction.
         if (!jarPath.equals(locateJar(jpuserClass))) {
            throw new IOException(cname + " loaded from wrong location");
         }
         // Every subclass needs a constructor taking a List of strings in the order getArgs writes
         // them.
         Constructor cons = jpuserClass.getDeclaredConstructor(new Class[] { List.class });
         cons.setAccessible(true);
         return (RemoteCommand) cons.newInstance(args);
      } catch (InstantiationException|IllegalAccessException
            |NoSuchMethodException|ClassNotFoundException ex) {
         throw new IOException(ex);
      } catch (InvocationTargetException ex) {
         throw new IOException(ex.getCause());
      }
   }

   public void writeCommand(DataOutputStream dos) throws IOException {
      dos.writeUTF(getClass().getName());
      List<String> args = getArgs();
      dos.writeInt(args.size());
      for (String s : args) {
         dos.writeUTF(s);
      }
   }

   /**
    * Throws when the class was not loaded from a file URL.
    */
   private static String locateJar(Class c) {
      URL location = c.getProtectionDomain().getCodeSource().getLocation();
      if (!location.getProtocol().equals("file")) {
         throw new RuntimeException("code source not a file " + location);
      }
      return FileUtils.canonical(new File(location.getFile())).getAbsolutePath();
   }

}
