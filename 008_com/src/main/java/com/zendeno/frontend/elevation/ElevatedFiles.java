/*
 * Copies and deletes files by wrapping each request in an ElevatedAction and running it through
 * HelperClient.getInstance().execute instead of doing the work in this method. The HelperService
 * in this package reads such actions from a socket and calls call() on them. When the
 * RemoteException that comes back has an IOException as its cause, that IOException is rethrown so
 * callers can handle it like ordinary file I/O.
 */
package com.zendeno.frontend.elevation;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

public class ElevatedFiles {
    /**
     * Holds only the two File paths; call() does the copy and returns null, so copyFile ignores
     * the result.
     */
    private static class CopyAction implements ElevatedAction {
        private File source;
        private File destination;

        public CopyAction(File source, File destination) {
            this.source = source;
            this.destination = destination;
        }

        @Override
        public Object call() throws Throwable {
            com.common.util.io.FileUtil.copyFile(source, destination);
            return null;
        }
    }

    private static class DeleteAction implements ElevatedAction {
        private File file;

        public DeleteAction(File file) {
            this.file = file;
        }

        @Override
        public Object call() throws Throwable {
            // The boolean from File.delete is boxed to a Boolean, which deleteFile casts back and
            // unboxes.
            return file.delete();
        }
    }

    public static void copyFile(File source, File destination) throws ElevationException, IOException, HelperException {
        try {
            HelperClient.getInstance().execute(new CopyAction(source, destination));
        }
        catch (RemoteException e) {
            // Unwraps the cause so callers catch a plain IOException; any other RemoteException
            // propagates unchanged.
            if (e.getCause() instanceof IOException) {
                throw (IOException)e.getCause();
            }
            throw e;
        }
    }

	public static boolean deleteFile(File file) throws ElevationException, IOException, HelperException {
		try {
			Boolean success = (Boolean)HelperClient.getInstance().execute(new DeleteAction(file));
			return success.booleanValue();
		}
		catch (RemoteException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException)e.getCause();
			}
			throw e;
		}
	}

}
