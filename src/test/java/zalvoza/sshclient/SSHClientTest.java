/*
 * Tests SSHClient against an SSHD server started once for the class on localhost. The server has
 * an EC host key, and a generated RSA user key is saved as PEM under a temp folder that becomes
 * user.home. That folder also holds .ssh/known_hosts. Each test gets a fresh subfolder and a new
 * client, and tearDown disconnects the client. The server and the test share one file system, so
 * one absolute path names the same file on both sides. The server runs commands through /bin/sh,
 * serves SFTP and counts forwards.
 */
package zalvoza.sshclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs every job of {@link SSHClient} against an Apache MINA SSHD server started on a loopback port.
 */
public class SSHClientTest {

	/**
	 * The authenticator compares only the key, so the user name itself is never checked.
	 */
	private static final String USER = "tester";
	/**
	 * Counts the local port forwards that the server opened, one for each connection through a tunnel.
	 */
	private static final AtomicInteger FORWARDS = new AtomicInteger();
	/**
	 * The server, the temp home and the key path are shared by all tests; dir and client are
	 * rebuilt before each one.
	 */
	private static SshServer server;
	private static Path home;
	private static String key;
	private Path dir;
	private SSHClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		// The old BouncyCastle that sshj brings breaks the server's own use of it.
		System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
		System.setProperty("org.apache.sshd.security.provider.EdDSA.enabled", "false");
		home = Files.createTempDirectory("sshclient");
		// user.home points at the temp folder, where known_hosts is written once the server is
		// running.
		System.setProperty("user.home", home.toString());
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
		ec.initialize(256);
		KeyPair hostKey = ec.generateKeyPair();
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		KeyPair userKey = rsa.generateKeyPair();
		key = home.resolve("id_rsa").toString();
		// The PEM file at key is the private key path handed to every connect and createTunnel
		// call.
		try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(key))) {
			writer.writeObject(userKey);
		}
		server = SshServer.setUpDefaultServer();
		server.setHost("localhost");
		server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
		// A login passes only when the offered public key equals the generated RSA key.
		server.setPublickeyAuthenticator((user, offered, session) -> KeyUtils.compareKeys(offered, userKey.getPublic()));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Each exec request runs its string through /bin/sh -c, so redirections and exit codes
		// work.
		server.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
		server.setForwardingFilter(new AcceptAllForwardingFilter() {
			@Override
			public boolean canConnect(Type type, SshdSocketAddress address, Session session) {
				// Every forward request is counted and allowed, which lets connectsThroughTunnel
				// see the one it causes.
				FORWARDS.incrementAndGet();
				return true;
			}
		});
		server.start();
		Files.createDirectories(home.resolve(".ssh"));
		// The entry names the host as [localhost] plus the port, and no other name. It is written
		// after start because the port is only read from the running server.
		Files.write(home.resolve(".ssh/known_hosts"), Collections.singletonList(
				"[localhost]:" + server.getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic())));
	}

	@AfterClass
	public static void stopServer() throws IOException {
		server.stop(true);
	}

	@Before
	public void setUp() throws IOException {
		// Each test case gets its own folder under home, so leftovers from one test cannot affect
		// another.
		this.dir = Files.createTempDirectory(home, "case");
		this.client = new SSHClient("localhost", server.getPort());
	}

	@After
	public void tearDown() {
		this.client.disconnect();
	}

	/**
	 * Gives an absolute path in the case folder, valid both locally and on the server.
	 */
	private String path(String name) {
		return this.dir.resolve(name).toString();
	}

	/**
	 * Binds port 0 to get a free port and then closes the socket, so the port is free again when
	 * it is returned.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The folder is made through the client and the files locally. This gives three entries:
	 * a.txt, sub and sub/b.txt, two of which are files.
	 */
	private void makeTree() throws IOException {
		this.client.createDirectory(path("tree/sub"));
		Files.write(this.dir.resolve("tree/a.txt"), "a".getBytes(StandardCharsets.UTF_8));
		Files.write(this.dir.resolve("tree/sub/b.txt"), "b".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void connectsAndDisconnects() throws Exception {
		this.client.connect(USER, key);
		assertTrue(this.client.isConnected());
		assertFalse(this.client.isTunneled());
		this.client.disconnect();
		assertFalse(this.client.isConnected());
	}

	@Test
	public void connectsThroughTunnel() throws Exception {
		this.client.createTunnel("localhost", server.getPort(), USER, key, freePort());
		// The count is taken after the tunnel is set up, so exactly one new forward must come from
		// connect.
		int forwards = FORWARDS.get();
		this.client.connect(USER, key, 5000);
		assertEquals(forwards + 1, FORWARDS.get());
		assertTrue(this.client.isTunneled());
		assertTrue(this.client.isConnected());
		assertEquals("hop\n", this.client.execute("echo hop").getOutput());
		this.client.disconnect();
		// Polls up to 50 times at 100 ms each, about 5 s, because isTunneled may stay true for a
		// while after disconnect.
		for (int i = 0; i < 50 && this.client.isTunneled(); i++) {
			Thread.sleep(100);
		}
		assertFalse(this.client.isTunneled());
		assertFalse(this.client.isConnected());
	}

	@Test
	public void executesCommand() throws Exception {
		this.client.connect(USER, key);
		// Writing to both streams before exit 3 lets all three result fields be checked
		// separately.
		CommandResult result = this.client.execute("echo out; echo err >&2; exit 3");
		assertEquals(Integer.valueOf(3), result.getExitStatus());
		assertEquals("out\n", result.getOutput());
		assertEquals("err\n", result.getError());
	}

	@Test
	public void uploadsFolderWithModesSetFromLocalFile() throws Exception {
		this.client.connect(USER, key);
		Path local = Files.createDirectories(this.dir.resolve("local"));
		Path data = Files.write(local.resolve("data.txt"), "data".getBytes(StandardCharsets.UTF_8));
		Path run = Files.write(local.resolve("run.sh"), "true".getBytes(StandardCharsets.UTF_8));
		Files.setPosixFilePermissions(data, PosixFilePermissions.fromString("rw-------"));
		Files.setPosixFilePermissions(run, PosixFilePermissions.fromString("rwx------"));
		// Neither new nor remote exists yet, so upload has to create both.
		Path remote = this.dir.resolve("new/remote");
		this.client.upload(local.toString(), remote.toString());
		// The expected modes grant group and others read access while keeping the owner's execute
		// bit: rw------- becomes rw-r--r--, and rwx------ becomes rwxr--r--.
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(remote)));
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(remote.resolve("data.txt"))));
		assertEquals("rwxr--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(remote.resolve("run.sh"))));
		assertEquals("data", new String(Files.readAllBytes(remote.resolve("data.txt")), StandardCharsets.UTF_8));
		// A remote path with no directory lands in the server's working directory.
		String name = this.dir.getFileName() + ".txt";
		// The name comes from the unique case folder so runs do not collide, and the file is
		// removed afterwards because it lands outside the case folder.
		this.client.upload(data.toString(), name);
		assertTrue(this.client.stat(name));
		this.client.remove(name);
	}

	@Test
	public void downloadsIntoMissingFolder() throws Exception {
		this.client.connect(USER, key);
		// The zero byte checks that the transfer keeps binary content intact.
		byte[] bytes = { 1, 2, 3, 0, 4 };
		Files.write(this.dir.resolve("remote.bin"), bytes);
		// Neither x nor y exists locally.
		this.client.download(path("x/y/local.bin"), path("remote.bin"));
		assertArrayEquals(bytes, Files.readAllBytes(this.dir.resolve("x/y/local.bin")));
	}

	@Test
	public void createsDirectoryAndStats() throws Exception {
		this.client.connect(USER, key);
		this.client.createDirectory(path("a/b/c"));
		assertTrue(this.client.stat(path("a/b/c")));
		assertFalse(this.client.stat(path("a/missing")));
	}

	@Test
	public void removesTree() throws Exception {
		this.client.connect(USER, key);
		makeTree();
		this.client.remove(path("tree"));
		assertFalse(this.client.stat(path("tree")));
	}

	@Test
	public void listsFilesAndDirectories() throws Exception {
		this.client.connect(USER, key);
		makeTree();
		// lastModified is in milliseconds, so dividing by 1000 gives seconds; for example, 12345
		// ms becomes 12, which is the form listFiles returns.
		long mtime = new File(path("tree/sub/b.txt")).lastModified() / 1000;
		// Keys are full paths and the walk reaches the subfolder, so b.txt is found while sub
		// itself is left out.
		Map<String, Long> files = this.client.listFiles(path("tree"));
		assertEquals(2, files.size());
		assertEquals(Long.valueOf(mtime), files.get(path("tree/sub/b.txt")));
		assertTrue(files.containsKey(path("tree/a.txt")));
		Map<String, Long> all = this.client.listFilesAndDirectories(path("tree"));
		assertEquals(3, all.size());
		assertTrue(all.keySet().containsAll(files.keySet()));
		assertTrue(all.containsKey(path("tree/sub")));
	}

	@Test
	public void invalidConnectArgumentsReturnWithoutConnecting() throws Exception {
		// An empty user or a missing key file makes connect return without connecting instead of
		// throwing.
		this.client.connect("", key);
		assertFalse(this.client.isConnected());
		this.client.connect(USER, path("no_key"));
		assertFalse(this.client.isConnected());
	}

	@Test
	public void unknownHostKeyIsRefusedAfterRetries() throws Exception {
		// known_hosts names the server as localhost only.
		this.client = new SSHClient("127.0.0.1", server.getPort());
		try {
			this.client.connect(USER, key);
			fail("The host key was accepted");
		} catch (SSHClientException expected) {
			// Thrown once the retries run out
		}
		assertFalse(this.client.isConnected());
	}

	@Test
	public void tunnelArgumentsAreChecked() throws Exception {
		int port = server.getPort();
		int local = freePort();
		// Each column i holds exactly one bad argument: 0 an empty host, 1 port 0, 2 an empty
		// user, 3 a missing key file and 4 a range of -1.
		String[] hosts = { "", "localhost", "localhost", "localhost", "localhost" };
		int[] ports = { port, 0, port, port, port };
		String[] users = { USER, USER, "", USER, USER };
		String[] keys = { key, key, key, path("no_key"), key };
		int[] ranges = { 0, 0, 0, 0, -1 };
		for (int i = 0; i < hosts.length; i++) {
			try {
				this.client.createTunnel(hosts[i], ports[i], users[i], keys[i], local, ranges[i]);
				fail("Case " + i + " was accepted");
			} catch (SSHClientException expected) {
				// The argument is refused
			}
		}
	}

	@Test
	public void busyLocalPortMovesUpWithinRange() throws Exception {
		// The socket stays bound for the whole block, so the port is busy during both attempts.
		try (ServerSocket busy = new ServerSocket()) {
			busy.bind(new InetSocketAddress("localhost", 0));
			int port = busy.getLocalPort();
			try {
				// With a range of 0, the busy port makes createTunnel fail, and the cause carries
				// the message checked below.
				new SSHClient("localhost", server.getPort()).createTunnel("localhost", server.getPort(), USER, key, port, 0);
				fail("A busy port was taken");
			} catch (SSHClientException e) {
				assertEquals("Port " + port + " is in use.", e.getCause().getMessage());
			}
			// A range of 5 lets the tunnel be set up even though the port asked for is busy, and
			// the connection then works through it.
			this.client.createTunnel("localhost", server.getPort(), USER, key, port, 5);
			this.client.connect(USER, key);
			assertTrue(this.client.isTunneled());
			assertEquals("ok\n", this.client.execute("echo ok").getOutput());
		}
	}
}
