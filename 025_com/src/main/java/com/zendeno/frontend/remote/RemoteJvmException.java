package com.zendeno.frontend.remote;

/**
 * An exception that the attach helper on the remote machine reported for a JVM there, named by
 * its class. The native library directory and further errors the helper reported are appended to
 * the message.
 */
public class RemoteJvmException extends Exception {
    private final String exceptionClassName;
    private final String userName;

    public RemoteJvmException(String exceptionClassName, String message, String userName, String nativeLibraryDirectory,
                              String additionalErrors) {
        super(buildMessage(exceptionClassName, message, nativeLibraryDirectory, additionalErrors));
        this.exceptionClassName = exceptionClassName;
        this.userName = userName;
    }

    public String getExceptionClassName() {
        return exceptionClassName;
    }

    @Override
    public String toString() {
        return exceptionClassName + (userName != null ? " (user " + userName + ")" : "") + ": " + getMessage();
    }

    private static String buildMessage(String exceptionClassName, String message, String nativeLibraryDirectory, String additionalErrors) {
        StringBuilder text = new StringBuilder(message != null ? message : exceptionClassName);
        if (nativeLibraryDirectory != null && !nativeLibraryDirectory.isEmpty()) {
            text.append("\n\nNative library directory: ").append(nativeLibraryDirectory);
        }
        if (additionalErrors != null && !additionalErrors.isEmpty()) {
            text.append("\n\n").append(additionalErrors);
        }
        return text.toString();
    }
}
