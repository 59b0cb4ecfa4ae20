/*
 * Checked exception that carries a title and a detail text for display. super() is called without
 * a message, so getMessage returns null and the text is read through getTitle and getDetail. Each
 * nested final subclass fills both fields from FrontendMessages keys or from ErrorTexts, and some
 * put a constructor argument into the detail message.
 */
package com.zendeno.frontend.container;

import com.zendeno.platform.ProfilerRegistry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.remote.ssh.ErrorTexts;

public abstract class RemoteSetupException extends Exception {
    private final String title;
    private final String detail;

    public RemoteSetupException(String title, String detail) {
        super();
        this.title = title;
        this.detail = detail;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public static final class ContainerSetupException extends RemoteSetupException {
        public ContainerSetupException(String detail) {
            // The detail is wrapped in the "error.detail" message, whereas
            // ContainerNotSupportedException uses its detail unchanged.
            super(FrontendMessages.getMessage("container.setup.exception"), FrontendMessages.getMessage("error.detail", detail));
        }
    }

    public static final class ContainerNotSupportedException extends RemoteSetupException {
        public ContainerNotSupportedException(String detail) {
            super(FrontendMessages.getMessage("container.not.supported"), detail);
        }
    }

    public static final class ContainerNotRunningException extends RemoteSetupException {
        public ContainerNotRunningException() {
            super(FrontendMessages.getMessage("container.not.running"), FrontendMessages.getMessage("selected.container.not.running.anymore"));
        }
    }

    public static final class JvmNotFoundException extends RemoteSetupException {
        public JvmNotFoundException() {
            super(FrontendMessages.getMessage("ssh.error.jvm.not.found"), FrontendMessages.getMessage("ssh.error.content.jvm.not.found"));
        }
    }

    public static final class DownloadException extends RemoteSetupException {
        public DownloadException(String detail) {
            super(FrontendMessages.getMessage("ssh.error.download"), FrontendMessages.getMessage("ssh.error.content.download", detail));
        }
    }

    public static final class AttachUnsupportedException extends RemoteSetupException {
        public AttachUnsupportedException(ProfilerRegistry registry) {
            // The registry value is passed as the argument of the detail message.
            super(FrontendMessages.getMessage("ssh.error.attach.not.supported"), FrontendMessages.getMessage("ssh.error.attach.not.supported.on.0", registry));
        }
    }

    public static final class PlatformUnsupportedException extends RemoteSetupException {
        public PlatformUnsupportedException() {
            super(FrontendMessages.getMessage("ssh.error.platform.not.supported"), FrontendMessages.getMessage("ssh.error.content.platform.not.supported"));
        }
    }

    public static final class PlatformVersionUnsupportedException extends RemoteSetupException {
        public PlatformVersionUnsupportedException(int version) {
            // The unsupported version number is passed as the argument of the removal message,
            // which shares its title with PlatformUnsupportedException.
            super(FrontendMessages.getMessage("ssh.error.platform.not.supported"), FrontendMessages.getMessage("ssh.error.content.platform.support.removed", version));
        }
    }

    public static final class DetailedSshException extends RemoteSetupException {
        public DetailedSshException(String error) {
            // Shares ErrorTexts.TITLE with GenericSshException, but wraps the given error in the
            // "error.detail" message instead of using the fixed ErrorTexts.DETAIL.
            super(ErrorTexts.TITLE, FrontendMessages.getMessage("error.detail", error));
        }
    }

    public static final class GenericSshException extends RemoteSetupException {
        public GenericSshException() {
            super(ErrorTexts.TITLE, ErrorTexts.DETAIL);
        }
    }

    public static final class UsernameException extends RemoteSetupException {
        public UsernameException() {
            // Username and password failures each use their own title and a detail message about
            // switching the user.
            super(FrontendMessages.getMessage("ssh.error.username"), FrontendMessages.getMessage("ssh.error.username.switch.user.message"));
        }
    }

    public static final class PasswordException extends RemoteSetupException {
        public PasswordException() {
            super(FrontendMessages.getMessage("ssh.error.password"), FrontendMessages.getMessage("ssh.error.password.switch.user.message"));
        }
    }

}
