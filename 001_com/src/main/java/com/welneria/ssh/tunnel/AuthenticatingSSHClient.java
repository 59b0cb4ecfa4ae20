/*
 * Extends the sshj client so that authentication attempts can be chained. It remembers the last
 * list of methods passed to auth. After setAppendPrevious has been called, the next auth call
 * tries the remembered methods first and then the new ones. Both authPassword variants build two
 * methods: a password method, and a keyboard-interactive method whose prompts matching
 * PASSWORD_PROMPT are answered from the same PasswordFinder. It also records the host and port it
 * was created for.
 */
package com.welneria.ssh.tunnel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.schmizz.sshj.Config;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.method.AuthKeyboardInteractive;
import net.schmizz.sshj.userauth.method.AuthMethod;
import net.schmizz.sshj.userauth.method.AuthPassword;
import net.schmizz.sshj.userauth.method.PasswordResponseProvider;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.PasswordUpdateProvider;

import org.jooq.lambda.Seq;

public class AuthenticatingSSHClient extends SSHClient {
    /**
     * Matches a prompt that ends in "password:" or "Password:" followed by at most one whitespace
     * character, with any text before it. DOTALL lets the leading ".*" span earlier lines of a
     * multi-line prompt. Example: "Enter Password: " matches, "Passcode:" does not.
     */
    private static final Pattern PASSWORD_PROMPT = Pattern.compile(".*[pP]assword.*:\\s?\\z", Pattern.DOTALL);
    private final String remoteHost;
    private final int remotePort;
    private Iterable<AuthMethod> authMethods;
    private boolean appendPrevious = false;

    public AuthenticatingSSHClient(Config config, String remoteHost, int remotePort) {
        super(config);
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
    }

    public String getRemoteHostname() {
        return remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setAppendPrevious() {
        appendPrevious = true;
    }

    @Override
    public void auth(String username, Iterable<AuthMethod> authMethods) throws UserAuthException, TransportException {
        // The flag is one-shot: it is cleared here, so only the first auth after setAppendPrevious
        // merges the lists. The merged list then becomes the remembered list for any later merge.
        if (appendPrevious) {
            authMethods = Seq.seq(this.authMethods)
                            .append(authMethods)
                            .toList();
            appendPrevious = false;
        }
        this.authMethods = authMethods;
        super.auth(username, authMethods);
    }

    @Override
    public void authPassword(String username, PasswordFinder pwdf) throws UserAuthException, TransportException {
        List<AuthMethod> am = new ArrayList<AuthMethod>(2);
        am.add(new AuthPassword(pwdf));
        am.add(new AuthKeyboardInteractive(new PasswordResponseProvider(pwdf, PASSWORD_PROMPT)));
        auth(username, am);
    }

    /**
     * Authenticate via the "password" and "keyboard-interactive" methods with an optional
     * {@link PasswordUpdateProvider}.
     *
     * @param username the username
     * @param pwdf a {@link PasswordFinder}
     * @param pwdu a {@link PasswordUpdateProvider}
     *
     * @throws UserAuthException  if something goes wrong
     * @throws TransportException if something goes wrong
     */
    public void authPassword(String username, PasswordFinder pwdf, PasswordUpdateProvider pwdu)
            throws UserAuthException, TransportException {
        List<AuthMethod> am = new ArrayList<AuthMethod>(2);
        am.add(new AuthPassword(pwdf, pwdu));
        am.add(new AuthKeyboardInteractive(new PasswordResponseProvider(pwdf, PASSWORD_PROMPT)));
        auth(username, am);
    }
}
