/*
 * Opens SSH connections through a chain of hops taken from a SessionConfig, and uses the last hop
 * for commands, file transfers and a local tunnel to the session's own host and port. connect
 * builds the chain lazily: the first hop goes over the supplied socket factory, and each later hop
 * over a loopback port forward carried by the previous hop's client. Each hop authenticates by key
 * or password, and passwords are asked through the PasswordPrompter and remembered per resource
 * for retries. A failure during connect or openTunnel calls close, which disconnects the hops from
 * last to first.
 */
package com.welneria.ssh;

import com.welneria.remote.config.AuthType;
import com.welneria.remote.config.ConnectionType;
import com.welneria.remote.config.HopConfig;
import com.welneria.remote.config.SessionConfig;
import com.welneria.framework.io.StreamPumper;
import com.welneria.remote.connection.ssh.sockets.LocalServerSocketFactory;
import com.welneria.remote.connection.ssh.sockets.TunnelSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;

import net.schmizz.sshj.DefaultConfig;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.Factory;
import net.schmizz.sshj.common.SSHException;
import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.connection.channel.direct.SessionChannel;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.signature.Signature;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.Resource;
import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.TransferListener;
import net.schmizz.sshj.xfer.scp.SCPFileTransfer;

public class SshSession implements Closeable{
	public static final String LOOPBACK_HOST = InetAddress.getLoopbackAddress().getHostAddress();
	public static final TunnelSocketFactory TUNNEL_SOCKET_FACTORY = new TunnelSocketFactory();
	private static final LocalServerSocketFactory SERVER_SOCKET_FACTORY = new LocalServerSocketFactory();
	/**
	 * Logger named after the package of SSHClient; this class logs through it as well.
	 */
	private static Logger LOG = Logger.getLogger(SSHClient.class.getPackage().getName());

	/**
	 * A null return means the user cancelled; RetryPasswordFinder turns it into
	 * PasswordCancelledException and stops retrying.
	 */
	public static interface PasswordPrompter{ public String promptPassword(String host, String username, boolean usesKeyFile, boolean previousFailed); }

	static{
		// The level comes from a system property and defaults to OFF; a value Level.parse cannot
		// read throws during class initialization. Parent handlers are switched off so each record
		// is printed once, by this console handler only.
		Level level = Level.parse(System.getProperty("zendeno.sshLogLevel", "OFF"));
		LOG.setLevel(level);
		LOG.setUseParentHandlers(false);
		ConsoleHandler ch = new ConsoleHandler();
		ch.setLevel(level);
		LOG.addHandler(ch);
	}

	private final List<Hop> hops = new ArrayList<>();
	private final String host;
	private final String label;
	private int port;
	private final SocketFactory socketFactory;
	private final PasswordPrompter passwordPrompter;
	private final boolean checkKnownHosts;
	private final String knownHostsPath;
	/**
	 * Both maps are keyed by the sshj Resource being unlocked. attemptCounts counts prompts for
	 * hasPriorAttempt and is cleared by close; enteredPasswords keeps the last answer so later
	 * finders can reuse it.
	 */
	private final Map<Resource, Integer> attemptCounts = new HashMap<>();
	private final Map<Resource, String> enteredPasswords = new HashMap<>();
	/**
	 * Local port of the tunnel opened by openTunnel; -1 until it is opened.
	 */
	private int localPort = -1;
	/**
	 * Null until connect succeeds; after that it is the last hop, whose client serves exec, the
	 * transfers and the tunnel.
	 */
	private Hop currentHop;
	/**
	 * Volatile because PortForwardListener sets it from the forwarding thread.
	 */
	private volatile boolean closed;

	public SshSession(SessionConfig sc){ this(sc, SocketFactory.getDefault()); }

	public SshSession(SessionConfig sc, SocketFactory socketFactory){ this(sc, socketFactory, new GuiPasswordPrompter()); }

	public SshSession(SessionConfig sc, SocketFactory socketFactory, PasswordPrompter passwordPrompter){
		this(sc.getHost(), sc.getPort(), sc.isCheckKnownHosts(), sc.getKnownHostsPath(), socketFactory, passwordPrompter, sc.getLabel());
		// A DIRECT connection uses only the first configured hop. Any other type chains all of
		// them: hops A, B and C give A, then B through A, then C through B.
		if(sc.getConnectionType() == ConnectionType.DIRECT && sc.getHops().size() > 0){
			addHop(sc.getHops().get(0));
		}else{
			for(HopConfig hc : sc.getHops()){ addHop(hc); }
		}
	}

	private SshSession(String host, int port, boolean checkKnownHosts, String knownHostsPath, SocketFactory socketFactory, PasswordPrompter passwordPrompter, String label){
		this.host = host;
		this.port = port;
		this.socketFactory = socketFactory;
		this.passwordPrompter = passwordPrompter;
		this.checkKnownHosts = checkKnownHosts;
		this.knownHostsPath = knownHostsPath;
		this.label = label;
	}

	/**
	 * The copy gets fresh Hop objects without clients and its own empty password and attempt maps,
	 * so it connects on its own.
	 */
	public SshSession copy(){
		SshSession copy = new SshSession(host, port, checkKnownHosts, knownHostsPath, socketFactory, passwordPrompter, label);
		for(Hop hop : hops){
			copy.hops.add(new Hop(hop.host, hop.port, hop.username, hop.usesKeyFile, hop.keyFile));
		}
		return copy;
	}

	public String getLabel(){ return label; }

	private void addHop(HopConfig hc){
		hops.add(new Hop(hc.getHost(), hc.getPort(), hc.getUsername(), hc.getAuthType() == AuthType.PRIVATE_KEY, hc.getKeyFile()));
	}

	public int getPort(){ return port; }

	/**
	 * Runs the command on the last hop and waits for it. stderr is drained on its own thread while
	 * this thread reads stdout to its end.
	 */
	public ExecResult exec(String cmd) throws IOException, PasswordCancelledException{
		connect();
		SessionChannel s = (SessionChannel) currentHop.client.startSession();
		try(Session.Command cm = s.exec(cmd)){
			ByteArrayOutputStream stdoutBos = new ByteArrayOutputStream();
			ByteArrayOutputStream stderrBos = new ByteArrayOutputStream();
			new StreamPumper(cm.getErrorStream(), null, new PrintStream(stderrBos, true, "UTF-8")).start();
			new StreamPumper(cm.getInputStream(), null, new PrintStream(stdoutBos, true, "UTF-8")).run();
			// The channel is closed before the exit status is read; the status may be null, which
			// ExecResult counts as failure.
			s.close();
			return new ExecResult(s.getExitStatus(), stdoutBos.toString("UTF-8"), stderrBos.toString("UTF-8"));
		}
	}

	/**
	 * Unlike exec, this allocates a PTY and hands back the running command without waiting; the
	 * caller reads its streams and closes it.
	 */
	public Session.Command execInteractive(String cmd) throws IOException, PasswordCancelledException{
		connect();
		SessionChannel s = (SessionChannel) currentHop.client.startSession();
		s.allocateDefaultPTY();
		return s.exec(cmd);
	}

	/**
	 * Tries SCP first. Any IOException from it, including one raised mid-transfer, sends the same
	 * file over SFTP with the same listener.
	 */
	public void upload(File local, String remote, TransferListener listener) throws IOException, PasswordCancelledException{
		connect();
		try{
			SCPFileTransfer scpt = currentHop.client.newSCPFileTransfer();
			scpt.setTransferListener(listener);
			scpt.upload(new FileSystemFile(local), remote);
		}catch(IOException ex){ // fall back to SFTP
			try(SFTPClient sftp = currentHop.client.newSFTPClient()){
				sftp.getFileTransfer().setTransferListener(listener);
				sftp.put(new FileSystemFile(local), remote);
			}
		}
	}

	public void download(String remote, File local, TransferListener listener) throws IOException, PasswordCancelledException{
		connect();
		try{
			// Compression is requested on the last hop's client before the SCP download, and the
			// SFTP fallback runs on that same client.
			currentHop.client.useCompression();
			SCPFileTransfer scpt = currentHop.client.newSCPFileTransfer();
			scpt.setTransferListener(listener);
			scpt.download(remote, new FileSystemFile(local));
		}catch(IOException ex){ // fall back to SFTP
			try(SFTPClient sftp = currentHop.client.newSFTPClient()){
				sftp.getFileTransfer().setTransferListener(listener);
				sftp.get(remote, new FileSystemFile(local));
			}
		}
	}

	/**
	 * Changes the target port for a later openTunnel. Once the tunnel is open, localPort is reused
	 * and the new value has no effect.
	 */
	public void setPort(int newPort){
		this.port = newPort;
	}

	/**
	 * Empty until connected, then the last hop's user.
	 */
	public String getUsername(){
		return currentHop == null ? "" : currentHop.username;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public static final class ExecResult{
		private Integer exitCode;
		private String stdout;
		private String stderr;

		public ExecResult(Integer exitCode, String stdout, String stderr){
			this.exitCode = exitCode;
			this.stdout = stdout;
			this.stderr = stderr;
		}

		public Integer getExitCode(){
			return exitCode;
		}

		public String getStdout(){
			return stdout;
		}

		public String getStderr(){
			return stderr;
		}

		@Override
		public String toString(){
			final StringBuilder sb = new StringBuilder("ExecResult{");
			sb.append("exitCode=").append(exitCode);
			sb.append(", out='").append(stdout).append('\'');
			sb.append(", err='").append(stderr).append('\'');
			sb.append('}');
			return sb.toString();
		}

		/**
		 * A null exit code, a null stdout or any non-zero code counts as failure.
		 */
		public boolean isSuccess(){
			return exitCode != null && exitCode.intValue() == 0 && stdout != null;
		}

		public void throwIfFailed(String msg) throws IOException{
			if(!isSuccess()){
				throw new IOException(msg+" "+stdout+" "+stderr+" exit code: "+exitCode);
			}
		}
	}

	/**
	 * Forwards a local port over the last hop to this session's host and port, connecting first if
	 * needed, and returns that port; later calls return the cached port. PortForwardListener
	 * accepts one connection per forward, so the port carries a single client connection.
	 */
	public synchronized int openTunnel() throws IOException, PasswordCancelledException{
		if(localPort == -1){
			connect();
			ExecutorService portForwardExecutor = Executors.newSingleThreadExecutor();
			try{
				ServerSocket pf = openPortForward(portForwardExecutor, host, port, currentHop.client);
				// shutdown still lets the queued accept task run, but the executor takes no new
				// tasks.
				portForwardExecutor.shutdown();

				localPort = pf.getLocalPort();
			}catch(IOException | RuntimeException ex){
				try{
					// Any failure disconnects every hop before rethrowing, so a half-built chain
					// is not left connected.
					close();
				}catch(Throwable t){
					t.printStackTrace();
				}
				throw ex;
			}
		}
		return localPort;
	}

	/**
	 * Does nothing once currentHop is set. Each later hop gets a local listening socket forwarded
	 * over the current hop's client to that hop's host and port. The hop is then reached at the
	 * loopback address on that socket's port through TUNNEL_SOCKET_FACTORY. Because the executor
	 * has one thread, each accept task runs only after the one before it has returned.
	 */
	private synchronized void connect() throws IOException, PasswordCancelledException{
		if(currentHop == null){
			ExecutorService portForwardExecutor = Executors.newSingleThreadExecutor();
			try{
				// the first hop is connected directly, the others through a tunnel over the previous hop
				currentHop = connectFirstHop();

				for(int i = 1; i < hops.size(); ++i){
					Hop next = hops.get(i);
					ServerSocket pf = openPortForward(portForwardExecutor, next.host, next.port, currentHop.client);
					next.client = connectHop(LOOPBACK_HOST, pf.getLocalPort(), next, TUNNEL_SOCKET_FACTORY);
					currentHop = next;
				}
				portForwardExecutor.shutdown();
			}catch(IOException | RuntimeException ex){
				try{
					close();
				}catch(Throwable t){
					t.printStackTrace();
				}
				throw ex;
			}
		}
	}

	/**
	 * Only the first hop uses the socket factory given to the constructor.
	 */
	private Hop connectFirstHop() throws IOException, PasswordCancelledException{
		Hop hop = hops.get(0);
		LOG.info("making initial connection to "+hop.host);
		hop.client = connectHop(hop.host, hop.port, hop, socketFactory);
		return hop;
	}

	/**
	 * Opens a local server socket and builds forwarding parameters from the loopback address and
	 * that socket's port to host:port. It then queues a task that accepts one connection, forwards
	 * it over the client's connection and closes the listening socket.
	 */
	private ServerSocket openPortForward(ExecutorService portForwardExecutor, final String host,
	                                     final int port, SSHClient client) throws IOException{
		LOG.info("creating tunnel to "+host);

		final ServerSocket pfSocket = SERVER_SOCKET_FACTORY.createServerSocket();
		final LocalPortForwarder.Parameters parameters = new LocalPortForwarder.Parameters(LOOPBACK_HOST, pfSocket.getLocalPort(), host, port);
		final PortForwardListener pfListener = new PortForwardListener(client.getConnection(), parameters, pfSocket, this);

		portForwardExecutor.submit(() -> {
			pfListener.acceptAndForward();
			pfSocket.close();
			return null;
		});

		LOG.info("adding port forward from local port "+pfSocket.getLocalPort()+" to "+host+":"+port);
		return pfSocket;
	}

	/**
	 * Adds known_hosts and known_hosts2 from the detected SSH directory, skipping either file that
	 * fails to load. If no directory is found, nothing is added, and buildClient reports that as
	 * an error.
	 */
	private static void loadKnownHosts(List<OpenSSHKnownHosts> khs) throws IOException{
		File sshDir = OpenSSHKnownHosts.detectSSHDir();
		if(sshDir != null){
			for(File hostFile : Arrays.asList(
					new File(sshDir, "known_hosts"),
					new File(sshDir, "known_hosts2"))){
				// as long as there's one known_hosts, we're good, it might be missing known_hosts2
				try{
					khs.add(new OpenSSHKnownHosts(hostFile));
				}catch(IOException ex){/* pass */}
			}
		}
	}

	/**
	 * Builds the client for one hop. With known-hosts checking off, PromiscuousVerifier accepts
	 * any host key; otherwise the client verifies against the configured file, or the default
	 * files when the path is empty. For tunnelled hops the host is the loopback address, so the
	 * known-hosts lookup below uses that address.
	 */
	private ChainedSSHClient buildClient(String host) throws IOException{
		DefaultConfig config = new DefaultConfig();
		List<HostKeyVerifier> hostKeyVerifiers = new ArrayList<>();

		if(!checkKnownHosts){
			hostKeyVerifiers.add(new PromiscuousVerifier());
		}else{
			List<OpenSSHKnownHosts> khs = new ArrayList<>();

			if(knownHostsPath.isEmpty()){
				loadKnownHosts(khs);
			}else{
				File knownHostsFile = new File(knownHostsPath);
				if(knownHostsFile.isFile()){
					khs.add(new OpenSSHKnownHosts(knownHostsFile));
				}else{
					// A configured path that is not a regular file fails at once instead of
					// falling back to the default files.
					throw new IOException("Known hosts file "+knownHostsPath+" not found.");
				}
			}

			if(khs.isEmpty()){
				throw new IOException("Could not load known_hosts");
			}
			// prefer the signature type of the first known host entry for this host
			khs.stream()
					.map(OpenSSHKnownHosts::entries)
					.flatMap(Collection::stream)
					.filter(entry -> {
						try{
							return entry.appliesTo(host);
						}catch(IOException e){
							return false;
						}
					})
					.findFirst()
					.ifPresent(hostEntry -> config.getSignatureFactories().stream()
							.filter(factory -> Objects.equals(factory.getName(), hostEntry.getType().toString()))
							.findFirst()
							.ifPresent(signatureFactory -> {
								// Moves the matching factory to the front and keeps the others in
								// order, so [X, Y, Z] with a Y entry becomes [Y, X, Z]. SSH picks
								// the first host-key algorithm in the client's list that the
								// server supports.
								List<Factory.Named<Signature>> cachedFacts = new ArrayList<>();
								cachedFacts.add(signatureFactory);
								config.getSignatureFactories().stream()
										.filter(sigFactory -> sigFactory != signatureFactory)
										.forEach(cachedFacts::add);
								config.setSignatureFactories(cachedFacts);
							}));
			hostKeyVerifiers.addAll(khs);
		}

		ChainedSSHClient ssh = new ChainedSSHClient(config);
		for(HostKeyVerifier hkv : hostKeyVerifiers){
			ssh.addHostKeyVerifier(hkv);
		}
		return ssh;
	}

	/**
	 * Connects and authenticates one hop and returns its client. On an IOException or a
	 * cancellation, the client is disconnected before the exception is rethrown.
	 */
	private SSHClient connectHop(String host, int port, Hop hop, SocketFactory sf) throws IOException, PasswordCancelledException{
		ChainedSSHClient client = buildClient(host);
		client.setSocketFactory(sf);
		client.connect(host, port);

		try{
			if(hop.usesKeyFile){
				try{
					// An empty key file path leaves key selection to sshj's
					// authPublickey(username), with no explicit keys.
					if(hop.keyFile.isEmpty()){
						client.authPublickey(hop.username);
					}else{
						// The finder supplies the key file's passphrase, so retries and
						// cancellation follow runWithPasswordRetry, with usesKeyFile set for the
						// prompt.
						runWithPasswordRetry(hop, true, finder -> {
							KeyProvider keys = client.loadKeys(hop.keyFile, finder);
							keys.getPrivate();
							client.authPublickey(hop.username, keys);
						});
					}
				}catch(UserAuthException e){
					// Partial success means the server accepted the key but wants another method.
					// chainNextAuth makes the following password attempt resend the key methods
					// ahead of the password.
					if(client.getUserAuth().hadPartialSuccess()){
						client.chainNextAuth();
						authenticatePassword(hop, client);
					}else{
						throw e;
					}
				}
			}else{
				authenticatePassword(hop, client);
			}

			return client;
		}catch(IOException | PasswordCancelledException e){
			try{
				if(client.isConnected()){
					client.disconnect();
				}
			}catch(Exception x){/* ignore */}
			throw e;
		}
	}

	private void authenticatePassword(Hop hop, SSHClient client) throws IOException{
		runWithPasswordRetry(hop, false, finder -> client.authPassword(hop.username, finder));
	}

	/**
	 * Runs one authentication with a new RetryPasswordFinder. The finder offers a password
	 * remembered for the resource, or else prompts, and hasPriorAttempt marks the prompt as a
	 * retry once an earlier one was counted.
	 */
	private void runWithPasswordRetry(Hop hop, boolean usesKeyFile, AuthAction action) throws IOException, PasswordCancelledException{
		RetryPasswordFinder passwordFinder = new RetryPasswordFinder(){
			@Override
			protected String getCachedPassword(Resource<?> resource){
				return enteredPasswords.get(resource);
			}

			@Override
			protected String askPassword(Resource<?> resource){
				String password = passwordPrompter.promptPassword(hop.host, hop.username, usesKeyFile, hasPriorAttempt(resource));
				enteredPasswords.put(resource, password);
				return password;
			}
		};
		try{
			action.run(passwordFinder);
		}catch(SSHException e){
			// A cleared retryAllowed means the user cancelled, so any SSHException becomes
			// PasswordCancelledException, including one that wraps the cancellation. Other auth
			// failures are rethrown unchanged.
			if(!passwordFinder.retryAllowed){
				throw new PasswordCancelledException();
			}
			throw e;
		}
	}

	/**
	 * Counts a prompt for the resource and reports whether one came before. The first call moves 0
	 * to 1 and returns false; the second moves 1 to 2 and returns true.
	 */
	private boolean hasPriorAttempt(Resource<?> resource){
		synchronized(attemptCounts){
			Integer attempts = attemptCounts.get(resource);
			if(attempts == null){
				attempts = Integer.valueOf(0);
			}
			attemptCounts.put(resource, Integer.valueOf(attempts.intValue() + 1));
			return attempts.intValue() > 0;
		}
	}

	/**
	 * Disconnects from the last hop back to the first, so each tunnelled client goes before the
	 * client carrying its forward. Errors are printed and do not stop the loop. Clients are
	 * cleared and attempt counts reset, so the next prompt is not marked as a retry.
	 */
	@Override
	public synchronized void close(){
		for(int i = hops.size() - 1; i >= 0; --i){
			Hop hop = hops.get(i);
			LOG.info(("closing "+i+", "+hop.client));
			if(hop.client != null){
				try{
					hop.client.disconnect();
				}catch(Throwable t){
					t.printStackTrace();
				}
				hop.client = null;
			}
		}
		synchronized(attemptCounts){
			attemptCounts.clear();
		}
		LOG.info("done");
	}

	/**
	 * One hop's settings plus its client, which connect fills and close clears.
	 */
	public static class Hop{
		private final String host;
		private final int port;
		private final String username;
		private final boolean usesKeyFile;
		private final String keyFile;

		private SSHClient client;

		public Hop(String host, int port, String username, boolean usesKeyFile, String keyFile){
			this.host = host;
			this.port = port;
			this.username = username;
			this.usesKeyFile = usesKeyFile;
			this.keyFile = keyFile;
		}
	}

	private interface AuthAction{
		void run(PasswordFinder finder) throws IOException;
	}

	/**
	 * Password source for sshj that tries a remembered password before prompting.
	 */
	private static abstract class RetryPasswordFinder implements PasswordFinder{
		private boolean retryAllowed = true;
		private boolean cachedUsed = false;

		protected abstract String getCachedPassword(Resource<?> resource);
		protected abstract String askPassword(Resource<?> resource);

		/**
		 * When cachedUsed is false and a password is remembered, the remembered one is returned
		 * and the flag is set. The next request clears the flag and prompts, and the answer is
		 * stored for later lookups.
		 */
		@Override
		public char[] reqPassword(Resource<?> resource){
			if(!retryAllowed){
				return null;
			}

			if(!cachedUsed){
				String pw = getCachedPassword(resource);
				if(pw != null){
					cachedUsed = true;
					return pw.toCharArray();
				}
			}else{
				cachedUsed = false; // ssh will call it again on failure and then we will open a dialog
			}

			String password = askPassword(resource);
			// A null answer is a cancel: shouldRetry returns false from now on, and the exception
			// is thrown out to sshj.
			if(password == null){
				retryAllowed = false;
				throw new PasswordCancelledException();
			}
			return password.toCharArray();
		}

		@Override
		public boolean shouldRetry(Resource<?> resource){
			return retryAllowed;
		}
	}

	/**
	 * Unchecked so it can be thrown from reqPassword, which declares no checked exceptions.
	 */
	public static class PasswordCancelledException extends RuntimeException{
	}
}
