/*
 * Keeps an SSH connection chain to a target host: the first configured hop is reached directly
 * through the given socket factory, and each later hop through a loopback port forwarded over the
 * previous hop's client. Public operations first call connectHops, which connects the chain once
 * and leaves the last hop in currentHop; commands, SCP or SFTP transfers and listen() then run on
 * that hop's client. listen() exposes a local server socket that reaches the target port through
 * an SSH forward, or through the TunnelFactory if one is set. Passwords are prompted through
 * PasswordPrompt and cached per resource; close() disconnects hops from last to first.
 */
package com.welneria.ssh.transport.session;

import com.welneria.ssh.config.AuthMethodType;
import com.welneria.ssh.config.ConnectionMode;
import com.welneria.ssh.config.HostEntry;
import com.welneria.ssh.config.SessionConfig;
import com.welneria.framework.io.StreamCapture;
import com.welneria.ssh.transport.session.sockets.LocalServerSocketFactory;
import com.welneria.ssh.transport.session.sockets.TunnelSocketFactory;
import com.hierynomus.sshj.key.KeyAlgorithm;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.SocketFactory;

import net.schmizz.sshj.DefaultConfig;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.Factory;
import net.schmizz.sshj.common.SSHException;
import net.schmizz.sshj.connection.channel.direct.Parameters;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.connection.channel.direct.SessionChannel;
import net.schmizz.sshj.sftp.SFTPClient;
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

import org.jooq.lambda.function.Functions;

public class SshSession implements CommandExecutor, Closeable
{
	/**
	 * Numeric loopback address that every tunnel listens on and that later hops are dialed at.
	 */
	public static final String LOOPBACK_HOST = InetAddress.getLoopbackAddress().getHostAddress();
	/**
	 * Socket factory for connections to those loopback tunnel ports; the first hop uses the
	 * constructor's factory instead.
	 */
	public static final TunnelSocketFactory TUNNEL_SOCKET_FACTORY = new TunnelSocketFactory();
	private static final LocalServerSocketFactory SERVER_SOCKET_FACTORY = new LocalServerSocketFactory();
	/**
	 * Only decides whether an error label shows the port: hop "db" on 22 is named "db", on 2200
	 * "db:2200".
	 */
	private static final int DEFAULT_PORT = 22;
	/**
	 * Shares sshj's package logger, so the level set below also governs sshj's own messages.
	 */
	private static Logger LOG = Logger.getLogger(SSHClient.class.getPackage().getName());

	static
	{
		// The level comes from the zendeno.sshLogLevel system property and defaults to OFF;
		// Level.parse throws on an unknown name, which fails class initialization. Output goes
		// only to this console handler, not to parent handlers.
		Level level = Level.parse(System.getProperty("zendeno.sshLogLevel", "OFF"));
		LOG.setLevel(level);
		LOG.setUseParentHandlers(false);
		ConsoleHandler ch = new ConsoleHandler();
		ch.setLevel(level);
		LOG.addHandler(ch);
	}

	/**
	 * Settings of one hop plus its connected client, which stays null until connectHop succeeds
	 * and is set back to null by close().
	 */
	public static class Hop
	{
		private final String host;
		private final int port;
		private final String username;
		private final boolean keyAuth;
		private final String keyPath;
		private SSHClient client;

		public Hop(String host, int port, String username, boolean keyAuth, String keyPath)
		{
			this.host = host;
			this.port = port;
			this.username = username;
			this.keyAuth = keyAuth;
			this.keyPath = keyPath;
		}
	}

	/**
	 * Hops in connection order; index 0 is dialed directly and each later one is tunneled through
	 * its predecessor.
	 */
	private final List<Hop> hops = new ArrayList<>();
	private final String targetHost;
	private final String username;
	private int port;
	private TunnelFactory tunnelFactory;
	private final SocketFactory socketFactory;
	private final PasswordPrompt passwordPrompt = new SwingPasswordPrompt();
	private final boolean verifyHostKeys;
	private final String knownHostsFile;
	/**
	 * Prompts counted per key or password resource, so a repeated prompt can show the failure
	 * warning; cleared by close().
	 */
	private final Map<Resource, Integer> attemptCounts = new HashMap<>();
	/**
	 * Last answer per resource, shared by every authenticate call so another hop asking for the
	 * same resource is offered it before a prompt.
	 */
	private final Map<Resource, String> cachedPasswords = new HashMap<>();
	/**
	 * Local port of the listener made by listen(); -1 means none yet, so the next listen() builds
	 * one.
	 */
	private int listenPort = -1;
	/**
	 * Read by the tunnel listener's cleanup: while false, the whole session is closed once its
	 * single connection ends.
	 */
	private volatile boolean listening;
	private Hop currentHop;
	/**
	 * Set by PortForwarder when the server refuses a forward as administratively prohibited.
	 */
	private volatile boolean interrupted;
	/**
	 * Latch that awaitAccept waits on; each new awaited tunnel replaces it, and it is read without
	 * locking, hence volatile.
	 */
	private volatile CountDownLatch tunnelLatch;
	/**
	 * Starts true; only listen() sets it false and close() sets it true again.
	 */
	private boolean closed = true;

	public SshSession(SessionConfig config)
	{
		this(config, SocketFactory.getDefault());
	}

	public SshSession(SessionConfig config, SocketFactory socketFactory)
	{
		targetHost = config.getTargetHost();
		port = config.getTargetPort();
		verifyHostKeys = config.isVerifyHostKeys();
		knownHostsFile = config.getKnownHostsFile();
		username = config.getUsername();
		this.socketFactory = socketFactory;

		// In DIRECT mode only the first configured hop is kept; otherwise every hop is chained. An
		// empty hop list leaves hops empty, and connectHops then fails at hops.get(0).
		if (config.getConnectionMode() == ConnectionMode.DIRECT && config.getHops().size() > 0)
			addHop(config.getHops().get(0));
		else for (HostEntry hop : config.getHops()) addHop(hop);
	}

	public String getUsername()
	{
		return username;
	}

	private void addHop(HostEntry hop)
	{
		hops.add(new Hop(hop.getHost(), hop.getPort(), hop.getUsername(), hop.getAuthMethod() == AuthMethodType.PRIVATE_KEY, hop.getKeyFile()));
	}

	/**
	 * Port on the target host.
	 */
	public int getPort()
	{
		return port;
	}

	@Override
	public ExecResult execute(String command) throws IOException, AuthenticationFailedException
	{
		// Runs on the last hop's client, with both output streams captured into the result.
		connectHops();

		final SessionChannel session = (SessionChannel) currentHop.client.startSession();
		try (Session.Command cmd = session.exec(command))
		{
			StreamCapture.CapturedOutput ce = StreamCapture.capture(cmd.getInputStream(), cmd
					.getErrorStream());
			// The channel is closed before the exit status is read, since sshj reports the status
			// as null until the server has sent it.
			session.close();
			return new ExecResult(session.getExitStatus(), ce.stdout, ce.stderr);
		}
	}

	public Session.Command startCommand(String command, boolean forceTty) throws IOException, AuthenticationFailedException
	{
		connectHops();
		// Unlike execute, the session and the returned command stay open; the caller reads the
		// streams and closes them.
		final SessionChannel session = (SessionChannel) currentHop.client.startSession();
		if (forceTty)
		{
			// The pseudo-terminal is requested before exec so the command starts with it.
			session.allocateDefaultPTY();
		}
		return session.exec(command);
	}

	/**
	 * Copies the local file to the remote system via SCP, falling back to SFTP if SCP fails.
	 */
	public void upload(File localFile, String remotePath, TransferListener listener)
			throws IOException, AuthenticationFailedException
	{
		connectHops();
		try
		{
			// Any IOException from SCP, even after part of the file was sent, sends the whole file
			// again over SFTP; the SCP exception is dropped and SFTP errors propagate.
			final SCPFileTransfer fileTransfer = currentHop.client.newSCPFileTransfer();
			fileTransfer.setTransferListener(listener);
			fileTransfer.upload(new FileSystemFile(localFile), remotePath);
		}
		catch (IOException ex)
		{
			try (final SFTPClient sftp = currentHop.client.newSFTPClient())
			{
				sftp.getFileTransfer().setTransferListener(listener);
				sftp.put(new FileSystemFile(localFile), remotePath);
			}
		}
	}

	public void download(String remotePath, File localFile, TransferListener listener)
			throws IOException, AuthenticationFailedException
	{
		connectHops();
		try
		{
			// Compression is requested on the shared last-hop client before the transfer.
			currentHop.client.useCompression();
			final SCPFileTransfer fileTransfer = currentHop.client.newSCPFileTransfer();
			fileTransfer.setTransferListener(listener);
			fileTransfer.download(remotePath, new FileSystemFile(localFile));
		}
		catch (IOException ex)
		{
			// Same fallback as upload, with an SFTP client opened for this transfer only and
			// closed afterwards.
			try (final SFTPClient sftp = currentHop.client.newSFTPClient())
			{
				sftp.getFileTransfer().setTransferListener(listener);
				sftp.get(remotePath, new FileSystemFile(localFile));
			}
		}
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setTunnelFactory(TunnelFactory tunnelFactory)
	{
		this.tunnelFactory = tunnelFactory;
	}

	public String getCurrentUsername()
	{
		// Empty before the first connection; afterwards the user of the last connected hop.
		return currentHop == null ? "" : currentHop.username;
	}

	/**
	 * @return true if a port forwarding request was administratively prohibited, false otherwise.
	 */
	public boolean isInterrupted()
	{
		return interrupted;
	}

	/**
	 * Sets the interrupted flag.
	 */
	public void setInterrupted(boolean v)
	{
		interrupted = v;
	}

	/**
	 * @return True if this session has been closed, false otherwise.
	 */
	public boolean isClosed()
	{
		return closed;
	}

	/**
	 * @return True if this session is marked for listening and has a positive port.
	 */
	public synchronized boolean isListening()
	{
		// Checks the target port, not listenPort, so a zero port reads as not listening even after
		// markListening.
		return listening && port > 0;
	}

	/**
	 * This session is going to be used for listening.
	 */
	public synchronized void markListening()
	{
		// Clearing listenPort makes the next listen() open a fresh listener instead of returning
		// the old port.
		listening = true;
		listenPort = -1;
	}

	/**
	 * Waits up to 20 seconds for an already-accepted tunnel connection to terminate.
	 */
	public void awaitAccept()
	{
		// Read once so the null check and the await use the same latch even if a new tunnel
		// replaces the field meanwhile.
		final CountDownLatch tunnelLatch = this.tunnelLatch;
		if (tunnelLatch != null)
		{
			try
			{
				// Returns after 20 seconds whether or not the latch reached zero, and at once if
				// no awaited tunnel exists.
				tunnelLatch.await(20, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	public synchronized int listen() throws IOException, AuthenticationFailedException
	{
		// Reset on every call, so markListening must come after listen() if the listener's cleanup
		// is to leave the session open.
		closed = false;
		listening = false;
		// Later calls reuse the existing listener and only return its port.
		if (listenPort == -1)
		{
			connectHops();
			try
			{
				final ServerSocket socket;
				if (tunnelFactory != null)
				{
					socket = createTunnelListener(tunnelFactory, port);
				}
				else
				{
					// Forward a local port through the last hop to the target host
					final ExecutorService es = Executors.newSingleThreadExecutor();
					// wait is true, so this tunnel's latch becomes the one awaitAccept observes.
					socket = createTunnel(es, targetHost, port, currentHop.client, true);
					// shutdown still lets the one submitted accept task run; the thread ends after
					// it.
					es.shutdown();
				}
				listenPort = socket.getLocalPort();
			}
			catch (IOException | RuntimeException ex)
			{
				try
				{
					close();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				// The session is closed before the original failure is rethrown, so hops already
				// connected are not left open.
				throw ex;
			}
		}
		return listenPort;
	}

	public ServerSocket createTunnelListener(TunnelFactory factory, int port) throws IOException
	{
		// One listener per call; it accepts a single local connection and relays it through the
		// stream pair from factory.connect(port).
		final ServerSocket ss = SERVER_SOCKET_FACTORY.createServerSocket();
		final CountDownLatch socketListeningLatch = new CountDownLatch(1);
		final ExecutorService tunnelPool = Executors.newCachedThreadPool();
		final ExecutorCompletionService<Object> wait = new ExecutorCompletionService<>(tunnelPool);
		// Outer task: accept, open the tunnel, start a copy in each direction, then tear
		// everything down; it runs on tunnelPool, so this method returns without waiting for a
		// client.
		wait.submit(() -> {
			Socket ls = null;
			final CountDownLatch pollLatch = new CountDownLatch(1);
			try
			{
				// Counted down just before accept blocks, releasing the caller's wait below.
				socketListeningLatch.countDown();
				ls = ss.accept();
				// The tunnel is opened only once a client has arrived and is closed when the first
				// copy direction finishes.
				try (TunnelStreams tunnel = factory.connect(port))
				{
					// Published only now, so awaitAccept before a client connects waits on an
					// earlier latch or not at all.
					tunnelLatch = pollLatch;
					final InputStream localInput = ls.getInputStream();
					// Local-to-tunnel copy; the reverse copy is the next task, and both report to
					// the same completion service as this outer task.
					wait.submit(() -> {
						pump(localInput, tunnel.getOutputStream());
						return null;
					});
					final OutputStream localOutput = ls.getOutputStream();
					wait.submit(() -> {
						pump(tunnel.getInputStream(), localOutput);
						return null;
					});

					// Wait until one direction of the copy has finished
					wait.take().get();
				}
			}
			catch (Throwable ex)
			{
				Throwable sshException = ex;
				// Failures from the copy tasks arrive wrapped in ExecutionException, so the cause
				// is inspected; SSH errors end the tunnel without a printed trace.
				if (sshException instanceof ExecutionException)
					sshException = sshException.getCause();
				if (!(sshException instanceof SSHException))
					sshException.printStackTrace();
			}
			finally
			{
				try
				{
					if (ls != null)
						ls.close();
					// Unless markListening was called meanwhile, the single served connection also
					// ends the SSH session.
					if (!listening)
						close();
					ss.close();
					tunnelPool.shutdown();
				}
				finally
				{
					// In the inner finally so awaitAccept is released even when closing throws.
					pollLatch.countDown();
				}
			}
			return null;
		});
		try
		{
			// Waits at most 10 seconds for the accept task to start; the socket is returned either
			// way.
			socketListeningLatch.await(10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return ss;
	}

	public static void pump(InputStream in, OutputStream out) throws IOException {
		// A 256 KiB buffer, flushed after each write so relayed bytes are not held back; returns
		// at end of input and leaves both streams open.
		byte[] buffer = new byte[256 * 1024];
		int read;
		while( (read = in.read(buffer)) != -1 )
		{
			out.write(buffer, 0, read );
			out.flush();
		}
	}

	/**
	 * Connects to all the hops in order, each further hop through a tunnel over the previous one.
	 */
	private synchronized void connectHops() throws IOException, AuthenticationFailedException
	{
		// The chain is connected once; later calls return at once while currentHop is set.
		if (currentHop == null)
		{
			final ExecutorService es = Executors.newSingleThreadExecutor();
			String errHop = null;
			try
			{
				// The first hop is connected directly with the configured socket factory
				currentHop = connectFirstHop();

				// Then follow through the rest of the hops
				for (int i = 1; i < hops.size(); i++)
				{
					Hop nextHop = hops.get(i);
					// Label for error messages, e.g. host db with port 2200 gives "db:2200"; it
					// stays null for the first hop, whose errors are rethrown unchanged.
					errHop = nextHop.host + (nextHop.port == DEFAULT_PORT ? "" : ":" + nextHop.port);
					// Each tunnel task accepts exactly one connection, which the connectHop on the
					// next line makes, so one worker thread serves the hops in turn.
					ServerSocket ss = createTunnel(es, nextHop.host, nextHop.port, currentHop.client, false);

					// The hop is dialed at the loopback tunnel port, while createClient still
					// looks up known hosts under the hop's own host and port.
					nextHop.client = connectHop(LOOPBACK_HOST, ss.getLocalPort(), nextHop, TUNNEL_SOCKET_FACTORY);
					currentHop = nextHop;
				}
				es.shutdown();
			}
			catch (IOException | RuntimeException ex)
			{
				try
				{
					close();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				// Non-authentication failures on a later hop become an IOException naming that
				// hop, such as "On db:2200: java.net.ConnectException: ..."; authentication
				// failures and first-hop errors pass through as they are.
				if (errHop != null && !(ex instanceof AuthenticationFailedException))
					throw new IOException("On " + errHop + ": " + ex.toString());
				else
					throw ex;
			}
		}
	}

	private Hop connectFirstHop() throws IOException, AuthenticationFailedException
	{
		Hop h = hops.get(0);
		LOG.info("making initial connection to " + h.host);
		// Dialed at its real address with the socket factory given to the constructor.
		h.client = connectHop(h.host, h.port, h, socketFactory);
		return h;
	}

	private ServerSocket createTunnel(ExecutorService es, String host, int port, SSHClient client, boolean wait)
			throws IOException
	{
		LOG.info("creating tunnel to " + host);

		// The local end of the forward; its port is what the next hop or the listen() caller
		// connects to.
		final ServerSocket ss = SERVER_SOCKET_FACTORY.createServerSocket();

		// Forwards that local port to host:port as reached from the given client's side.
		final Parameters p = new Parameters(LOOPBACK_HOST, ss.getLocalPort(), host, port);
		final PortForwarder pf = new PortForwarder(client.getConnection(), p, ss, this);
		es.submit(() -> {
			CountDownLatch latch = new CountDownLatch(1);
			if (wait)
			{
				tunnelLatch = latch; // only this tunnel is awaited by awaitAccept()
			}
			try
			{
				pf.acceptAndForward();
				// Once the one connection has been accepted and forwarded, the listening socket is
				// closed; the forwarded connection itself stays up.
				ss.close();
			}
			finally
			{
				// Counted down on success or failure, so awaitAccept returns as soon as
				// acceptAndForward ends.
				latch.countDown();
			}
			return null;
		});
		LOG.info("adding port forward from local port " + ss.getLocalPort() +
				" to " + host + ":" + port);
		return ss;
	}

	/**
	 * Updates the {@code knownHosts} collection with any file which could be found within the SSH
	 * directory with the name {@code known_hosts} or {@code known_hosts2}.
	 *
	 * @param knownHosts - a collection, updated with the parsed content of the {@code known_hosts}
	 *                   file(s), if they exist
	 * @throws IOException
	 */
	private static void loadKnownHosts(List<OpenSSHKnownHosts> knownHosts) throws IOException
	{
		// Only files in the SSH directory sshj detects are tried; no directory means nothing is
		// added.
		final File sshFolder = OpenSSHKnownHosts.detectSSHDir();
		if (sshFolder != null)
		{
			List<File> toLoad = Arrays.asList(
					new File(sshFolder, "known_hosts"),
					new File(sshFolder, "known_hosts2")
			);
			for (final File f : toLoad)
			{
				try
				{
					// A file that fails with IOException is skipped, so one loadable file is
					// enough.
					knownHosts.add(new OpenSSHKnownHosts(f));
				}
				catch (IOException ex)
				{
					/* Continue. */
				}
			}
		}
	}

	private ConfiguredSshClient createClient(Hop hop) throws IOException
	{
		final DefaultConfig config = new DefaultConfig();
		final List<HostKeyVerifier> hostKeyVerifiers = new ArrayList<>();
		// PromiscuousVerifier accepts every host key.
		if (!verifyHostKeys)
		{
			// Host key verification is disabled
			hostKeyVerifiers.add(new PromiscuousVerifier());
		}
		else
		{
			final List<OpenSSHKnownHosts> knownHosts = new ArrayList<>();
			// An empty path means the default known_hosts files; a non-empty path must name an
			// existing file.
			if (knownHostsFile.isEmpty())
			{
				loadKnownHosts(knownHosts);
			}
			else
			{
				File f = new File(knownHostsFile);
				if (!f.isFile())
				{
					throw new IOException("Known hosts file " + knownHostsFile + " not found.");
				}
				knownHosts.add(new OpenSSHKnownHosts(f));
			}

			// With verification on, connecting without any known-hosts source is refused.
			if (knownHosts.isEmpty())
			{
				throw new IOException("Could not load known_hosts");
			}

			Optional<OpenSSHKnownHosts.KnownHostEntry> knownHostEntry;
			// try the host:port format if port is not default
			if (hop.port != 22)
			{
				// Non-default ports are stored as "[host]:port" in known_hosts, e.g. "[db]:2200";
				// the bare host is tried next.
				knownHostEntry = findKnownHost(knownHosts, "[" + hop.host + "]:" + hop.port);
				if (!knownHostEntry.isPresent())
				{
					knownHostEntry = findKnownHost(knownHosts, hop.host);
				}
			}
			else
			{
				knownHostEntry = findKnownHost(knownHosts, hop.host);
			}

			if (knownHostEntry.isPresent())
			{
				// order the keyAlgorithms to start by the type of entry in known_hosts file
				final OpenSSHKnownHosts.KnownHostEntry hostEntry = knownHostEntry.get();
				// Matches algorithms whose key format equals the stored entry's type; each factory
				// is instantiated just to read its format.
				final Predicate<Factory.Named<KeyAlgorithm>> predicate = factory -> Objects
						.equals(factory.create().getKeyFormat(), hostEntry.getType());
				List<Factory.Named<KeyAlgorithm>> priorityProtocol = config.getKeyAlgorithms()
						.stream()
						.filter(predicate)
						.collect(Collectors.toList());
				// Matching algorithms go first and the rest follow in their original order; SSH
				// negotiation takes the client's first choice the server supports, so the server
				// presents the key type already recorded.
				ArrayList<Factory.Named<KeyAlgorithm>> orderedProtocol = new ArrayList<>(priorityProtocol);
				config.getKeyAlgorithms()
						.stream()
						.filter(Functions.not(predicate))
						.forEach(orderedProtocol::add);
				config.setKeyAlgorithms(orderedProtocol);
			}
			// Every loaded file is registered as a verifier, not only the one holding the matched
			// entry.
			hostKeyVerifiers.addAll(knownHosts);
		}
		ConfiguredSshClient client = new ConfiguredSshClient(config, hop.host, hop.port);
		for (final HostKeyVerifier hostKeyVerifier : hostKeyVerifiers)
		{
			client.addHostKeyVerifier(hostKeyVerifier);
		}
		return client;
	}

	private Optional<OpenSSHKnownHosts.KnownHostEntry> findKnownHost(List<OpenSSHKnownHosts> knownHosts,
	                                                                  String host)
	{
		return knownHosts.stream()
				.map(OpenSSHKnownHosts::entries)
				.flatMap(Collection::stream)
				.filter(e -> {
					try
					{
						return e.appliesTo(host);
					}
					catch (IOException ex)
					{
						return false;
					}
				})
				.findFirst();
	}

	private SSHClient connectHop(String hopAddress, int port, Hop hop, SocketFactory socketFactory)
			throws IOException, AuthenticationFailedException
	{
		// A fresh client per hop, so its verifiers and algorithm order fit this hop.
		final ConfiguredSshClient client = createClient(hop);
		client.setSocketFactory(socketFactory);
		client.connect(hopAddress, port);
		try
		{
			if (hop.keyAuth)
			{
				try
				{
					// Without a key path sshj's authPublickey(username) chooses the keys itself;
					// with one, the key file is loaded and its passphrase asked through the
					// password finder.
					if (hop.keyPath.isEmpty())
					{
						client.authPublickey(hop.username);
					}
					else
					{
						authenticate(hop, true,
								(pwdFinder) -> {
									KeyProvider pkey = client.loadKeys(hop.keyPath, pwdFinder);
									pkey.getPrivate(); // Loads the keys so we know
									client.authPublickey(hop.username, pkey); // if pwd was bad before throwing
								});
					}
				}
				catch (UserAuthException ex)
				{
					// A partial success means the server accepted the key but wants more, so the
					// key method is kept and a password is sent next.
					if (!client.getUserAuth().hadPartialSuccess())
						throw ex;
					else
					{
						// Makes the next auth call try the key again ahead of the password method.
						client.appendPreviousAuthMethods();
						authPassword(hop, client);
					}
				}
			}
			else
			{
				authPassword(hop, client);
			}
		}
		catch (IOException | AuthenticationFailedException ex)
		{
			// Any failure after connect disconnects the client before rethrowing, with disconnect
			// errors ignored so the original failure surfaces.
			try
			{
				if (client.isConnected())
				{
					client.disconnect();
				}
			}
			catch (Exception e)
			{
				/* Ignore. */
			}
			throw ex;
		}
		return client;
	}

	private void authPassword(Hop hop, SSHClient client) throws IOException
	{
		// Password authentication through the same caching and prompting path, with privateKey
		// false.
		authenticate(hop, false, (pwdFinder) -> client.authPassword(hop.username, pwdFinder));
	}

	private void authenticate(Hop hop, boolean privateKey, AuthAttempt attempt)
			throws IOException, AuthenticationFailedException
	{
		// A new finder per attempt, so its flags start fresh, while the cache behind it is the
		// session-wide map.
		final CachingPasswordFinder pwdFinder = new CachingPasswordFinder()
		{
			@Override
			protected String lookupCachedPassword(Resource<?> resource)
			{
				return cachedPasswords.get(resource);
			}

			@Override
			protected String askPassword(Resource<?> resource)
			{
				// The retry flag is true from the second prompt for the same resource onward,
				// which makes the dialog show the failure warning.
				String pwd = passwordPrompt.promptPassword(hop.host, hop.username, privateKey,
						registerAttempt(resource));
				// Stored even when null after a cancel, replacing any earlier answer for this
				// resource.
				cachedPasswords.put(resource, pwd);

				return pwd;
			}
		};

		try
		{
			attempt.run(pwdFinder);
		}
		catch (SSHException ex)
		{
			// While retries are allowed the original SSH error propagates; once the user has
			// cancelled, the error, however sshj wrapped it, becomes
			// AuthenticationFailedException.
			if (pwdFinder.retryAllowed)
				throw ex;
			else
				throw new AuthenticationFailedException();
		}
	}

	private boolean registerAttempt(Resource<?> resource)
	{
		synchronized (attemptCounts)
		{
			// e.g. the first call stores 1 and returns false; the second stores 2 and returns
			// true.
			Integer attempts = attemptCounts.get(resource);
			if (attempts == null)
			{
				attempts = 0;
			}
			attemptCounts.put(resource, attempts + 1);
			return attempts > 0;
		}
	}

	@Override
	public synchronized void close()
	{
		closed = true;
		// From last to first, since each later hop runs through a tunnel on the hop before it.
		for (int i = hops.size() - 1; i >= 0; i--)
		{
			Hop h = hops.get(i);
			LOG.info("closing " + i + ", " + h.client);
			if (h.client != null)
			{
				try
				{
					h.client.disconnect();
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
				}
				// Cleared so a later close does not disconnect this client again.
				h.client = null;
			}
		}
		// Attempt counts restart, so the next prompt for a resource shows no failure warning.
		synchronized (attemptCounts)
		{
			attemptCounts.clear();
		}
		LOG.info("done");
	}

	/**
	 * Exit code and captured output of a finished command.
	 */
	public static final class ExecResult
	{
		private Integer exitCode;
		private String stdout;
		private String stderr;

		public ExecResult(Integer exitCode, String out, String err)
		{
			this.exitCode = exitCode;
			this.stdout = out;
			this.stderr = err;
		}

		public Integer getExitCode()
		{
			return exitCode;
		}

		public String getStdout()
		{
			return stdout;
		}

		public String getStderr()
		{
			return stderr;
		}

		@Override
		public String toString()
		{
			return "ExecResult{" + "exitCode=" + exitCode + ", out='" + stdout + '\'' + ", err='" + stderr + '\'' + '}';
		}

		public boolean isSuccess()
		{
			// Success needs a zero exit code and non-null stdout; a missing exit status counts as
			// failure.
			return exitCode != null && exitCode == 0 && stdout != null;
		}

		public void throwIfFailed(String message) throws IOException
		{
			if (!isSuccess())
			{
				throw new IOException(message + " " + stdout + " " + stderr + " exit code: " + exitCode);
			}
		}
	}

	private interface AuthAttempt
	{
		void run(PasswordFinder pf) throws IOException;
	}

	/**
	 * PasswordFinder that first offers a cached password, prompts when that one fails, and stops
	 * sshj's retries once the user cancels.
	 */
	private abstract static class CachingPasswordFinder implements PasswordFinder
	{
		private boolean retryAllowed = true;
		private boolean usingCachedPassword = false;

		/**
		 * @param resource
		 * @return The cached password, or null if none exists.
		 */
		protected abstract String lookupCachedPassword(Resource<?> resource);

		/**
		 * This asks for the password, the result is cached after the attempt.
		 *
		 * @param resource
		 * @return The password taken from the end user; or null if the request was abandoned.
		 */
		protected abstract String askPassword(Resource<?> resource);

		/**
		 * Trace: with a cached value the first call returns it and marks it used; if it fails sshj
		 * calls again, the mark is cleared and the user is prompted; a null answer disables retry
		 * and throws.
		 */
		@Override
		public char[] reqPassword(Resource<?> resource)
		{
			if (!retryAllowed)
				return null;

			String password;
			if (usingCachedPassword)
			{
				usingCachedPassword = false;
				// The cached password failed, so the user is asked again
				// instead of the cached password being passed in again
				password = null;
			}
			else
			{
				password = lookupCachedPassword(resource);
				if (password != null)
				{
					usingCachedPassword = true;
				}
			}
			if (password == null)
			{
				password = askPassword(resource);
				if (password == null)
				{
					// This causes an AuthenticationFailedException, which stops future invocations.
					retryAllowed = false;
					throw new AuthenticationFailedException();
				}
			}
			return password.toCharArray();
		}

		@Override
		public boolean shouldRetry(Resource<?> res)
		{
			// sshj keeps asking while this is true, which ends only after a cancelled prompt.
			return retryAllowed;
		}
	}

	/**
	 * Asks the user for a password.
	 */
	public static interface PasswordPrompt
	{
		/**
		 * retry is true when an earlier attempt for the same resource failed.
		 */
		public String promptPassword(String host, String user, boolean privateKey, boolean retry);
	}

	/**
	 * Unchecked, so it can leave sshj callbacks and lambdas; raised when the user abandons a
	 * password prompt.
	 */
	public static class AuthenticationFailedException extends RuntimeException
	{
	}

	public static interface TunnelFactory
	{
		/**
		 * Opens a stream pair to the given target port; listen() uses it instead of an SSH forward
		 * when set.
		 */
		TunnelStreams connect(int port) throws Exception;
	}

	public static interface TunnelStreams extends Closeable
	{
		InputStream getInputStream();

		OutputStream getOutputStream();
	}
}
