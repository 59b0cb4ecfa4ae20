/*
 * Defines a checked exception family whose instances carry a display title and a detail text. Each
 * final subclass fills both from localized FrontendMessages keys, and some insert an argument such
 * as a version, platform, URL or detail string.
 */
package com.zendeno.frontend.docker;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.probe.Platform;

public abstract class SshException extends Exception {
    /**
     * Shared by ConnectionErrorException and DetailException, and computed once when the class is
     * initialized.
     */
    public static final String switchUserErrorTitle = FrontendMessages.getMessage("switch.user.error.alert");
    /**
     * Inserts the agent directory path into the localized message, or into the default English
     * text given here.
     */
    public static final String switchUserErrorMessage = FrontendMessages.buildText("ssh.switch.user.error.message", "Either the password is incorrect or {0,comment:directory path} is not accessible for the su user.\n\nPlease check the remote file rights and the password in the \"Switch User\" dialog.").format(".zendeno14/agent");

    private final String title;
    private final String detail;

    /**
     * The content is stored as the detail. No message is passed to Exception, so getMessage
     * returns null; callers must read getTitle and getDetail instead.
     */
    public SshException(String title, String content) {
        this.title = title;
        this.detail = content;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public static final class UnsupportedPlatformVersionException extends SshException {
        public UnsupportedPlatformVersionException(int version) {
            // The version number is inserted into the message saying that support was removed.
            super(FrontendMessages.getMessage("ssh.error.platform.not.supported"), FrontendMessages.getMessage("ssh.error.content.platform.support.removed", version));
        }
    }

    public static final class PlatformNotSupportedException extends SshException {
        public PlatformNotSupportedException() {
            super(FrontendMessages.getMessage("ssh.error.platform.not.supported"), FrontendMessages.getMessage("ssh.error.content.platform.not.supported"));
        }
    }

    public static final class AttachNotSupportedException extends SshException {
        public AttachNotSupportedException(Platform platform) {
            super(FrontendMessages.getMessage("ssh.error.attach.not.supported"), FrontendMessages.getMessage("ssh.error.attach.not.supported.on.0", platform));
        }
    }

    public static final class DownloadException extends SshException {
        public DownloadException(String downloadUrl) {
            super(FrontendMessages.getMessage("ssh.error.download"), FrontendMessages.getMessage("ssh.error.content.download", downloadUrl));
        }
    }

    public static final class PasswordException extends SshException {
        public PasswordException() {
            super(FrontendMessages.getMessage("ssh.error.password"), FrontendMessages.getMessage("ssh.error.password.switch.user.message"));
        }
    }

    public static final class UsernameException extends SshException {
        public UsernameException() {
            super(FrontendMessages.getMessage("ssh.error.username"), FrontendMessages.getMessage("ssh.error.username.switch.user.message"));
        }
    }

    public static final class ConnectionErrorException extends SshException {
        public ConnectionErrorException() {
            // Uses the shared switch-user title and message, so it takes no arguments.
            super(switchUserErrorTitle, switchUserErrorMessage);
        }
    }

    public static final class DetailException extends SshException {
        public DetailException(String detail) {
            // Wraps the detail in the localized error.detail text under the switch-user title.
            super(switchUserErrorTitle, FrontendMessages.getMessage("error.detail", detail));
        }
    }

    public static final class JvmNotFoundException extends SshException {
        public JvmNotFoundException() {
            super(FrontendMessages.getMessage("ssh.error.jvm.not.found"),
                    FrontendMessages.getMessage("ssh.error.content.jvm.not.found"));
        }
    }

    public static final class ContainerNotRunningException extends SshException {
        public ContainerNotRunningException() {
            super(FrontendMessages.getMessage("container.not.running"), FrontendMessages.getMessage("selected.container.not.running.anymore"));
        }
    }

    public static final class ContainerNotSupportedException extends SshException {
        public ContainerNotSupportedException(String detail) {
            // Passes the detail through unchanged, whereas ContainerSetupException wraps its
            // detail in the error.detail text.
            super(FrontendMessages.getMessage("container.not.supported"), detail);
        }
    }

    public static final class ContainerSetupException extends SshException {
        public ContainerSetupException(String detail) {
            super(FrontendMessages.getMessage("container.setup.exception"), FrontendMessages.getMessage("error.detail", detail));
        }
    }
}
