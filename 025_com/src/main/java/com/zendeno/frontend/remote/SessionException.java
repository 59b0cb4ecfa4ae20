/*
 * Checked exceptions that each carry a dialog title and detail text, with the message chosen by
 * the subclass and the base class only storing the two strings. Each nested final subclass fills
 * both from FrontendMessages keys or from ErrorTexts, and several insert an argument such as a
 * platform version, a platform, a remote file name or a reason.
 */
package com.zendeno.frontend.remote;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.dialog.error.ErrorTexts;
import com.zendeno.platform.Platform;

public abstract class SessionException extends Exception {
    private final String title;
    private final String detail;

    public SessionException(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }


    /**
     * The removed version is boxed and inserted into the detail message.
     */
    public static final class PlatformSupportRemoved extends SessionException {
        public PlatformSupportRemoved(int version) {
            super(
                    FrontendMessages.getMessage("ssh.error.platform.not.supported"),
                    FrontendMessages.getMessage("ssh.error.content.platform.support.removed", Integer.valueOf(version))
            );
        }
    }

    /**
     * Shares its title key with PlatformSupportRemoved but uses a detail with no argument.
     */
    public static final class PlatformNotSupported extends SessionException {
        public PlatformNotSupported() {
            super(
                    FrontendMessages.getMessage("ssh.error.platform.not.supported"),
                    FrontendMessages.getMessage("ssh.error.content.platform.not.supported")
            );
        }
    }

    public static final class AttachNotSupported extends SessionException {
        /**
         * The platform object itself is passed as the message argument.
         */
        public AttachNotSupported(Platform platform) {
            super(
                    FrontendMessages.getMessage("ssh.error.attach.not.supported"),
                    FrontendMessages.getMessage("ssh.error.attach.not.supported.on.0", platform)
            );
        }
    }

    public static final class DownloadFailed extends SessionException {
        /**
         * The remote file name is passed as the single message argument.
         */
        public DownloadFailed(String remoteName) {
            super(
                    FrontendMessages.getMessage("ssh.error.download"),
                    FrontendMessages.getMessage("ssh.error.content.download", new Object[]{remoteName})
            );
        }
    }

    public static final class PasswordRequired extends SessionException {
        public PasswordRequired() {
            super(
                    FrontendMessages.getMessage("ssh.error.password"),
                    FrontendMessages.getMessage("ssh.error.password.switch.user.message")
            );
        }
    }

    /**
     * Pairs the username title with a message about switching user.
     */
    public static final class UsernameRequired extends SessionException {
        public UsernameRequired() {
            super(
                    FrontendMessages.getMessage("ssh.error.username"),
                    FrontendMessages.getMessage("ssh.error.username.switch.user.message")
            );
        }
    }

    /**
     * Uses the generic unknown-error texts with no details of the failure.
     */
    public static final class UnknownError extends SessionException {
        public UnknownError() {
            super(
                    ErrorTexts.UNKNOWN_TITLE,
                    ErrorTexts.UNKNOWN_DETAIL
            );
        }
    }

    public static final class DetailedError extends SessionException {
        /**
         * Keeps the generic unknown title but inserts the given message into the "error.detail"
         * template.
         */
        public DetailedError(String message) {
            super(
                    ErrorTexts.UNKNOWN_TITLE,
                    FrontendMessages.getMessage("error.detail", new Object[]{message})
            );
        }
    }

    /**
     * Thrown by the attach session when a reply lacks a true vmFound attribute; the
     * recording-length check catches it and still reads the length.
     */
    public static final class JvmNotFound extends SessionException {
        public JvmNotFound() {
            super(
                    FrontendMessages.getMessage("ssh.error.jvm.not.found"),
                    FrontendMessages.getMessage("ssh.error.content.jvm.not.found")
            );
        }
    }

    public static final class ContainerNotRunning extends SessionException {
        public ContainerNotRunning() {
            super(
                    FrontendMessages.getMessage("container.not.running"),
                    FrontendMessages.getMessage("selected.container.not.running.anymore")
            );
        }
    }

    public static final class ContainerNotSupported extends SessionException {
        /**
         * The reason is used as the detail text verbatim, whereas ContainerSetupFailed wraps its
         * reason in the "error.detail" template.
         */
        public ContainerNotSupported(String reason) {
            super(
                    FrontendMessages.getMessage("container.not.supported"),
                    reason
            );
        }
    }

    public static final class ContainerSetupFailed extends SessionException {
        /**
         * The reason is inserted into the "error.detail" template under the setup-failure title.
         */
        public ContainerSetupFailed(String reason) {
            super(
                    FrontendMessages.getMessage("container.setup.exception"),
                    FrontendMessages.getMessage("error.detail", new Object[]{reason})
            );
        }
    }
}
