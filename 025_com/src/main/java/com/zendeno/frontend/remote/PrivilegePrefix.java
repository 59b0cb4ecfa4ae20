package com.zendeno.frontend.remote;

/**
 * The prefix put before a command line that must run with root privileges on the remote host.
 */
public class PrivilegePrefix {

    public static String of(boolean privileged) {
        return privileged ? "sudo " : "";
    }
}
