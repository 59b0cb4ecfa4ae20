/*
 * Lets one authentication follow another after a partial success. Each auth call records its
 * method list. After chainNextAuth, the next auth call sends the recorded methods followed by the
 * new ones, then clears the flag.
 */
package com.welneria.ssh;

import net.schmizz.sshj.Config;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.method.AuthMethod;

import org.jooq.lambda.Seq;

public class ChainedSSHClient extends SSHClient{
	private Iterable<AuthMethod> authMethods;
	private boolean chainPending = false;

	public ChainedSSHClient(Config config) {
		super(config);
	}

	public void chainNextAuth(){
		this.chainPending = true;
	}

	@Override
	public void auth(String username, Iterable<AuthMethod> methods) throws UserAuthException, TransportException {
		if(chainPending){
			// after a partial success, the previously used methods are tried again before the new ones
			methods = Seq.seq(authMethods).append(methods).toList();
			chainPending = false;
		}
		authMethods = methods;
		super.auth(username, methods);
	}
}
