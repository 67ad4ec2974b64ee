/*
 * Wraps an sshj client to run remote commands and move files over SFTP, optionally routing the
 * connection through an SSHTunnel. A caller builds it with the target host and port, may call
 * createTunnel, then calls connect, which retries and then opens the shared SFTP client that every
 * file method uses. disconnect closes the session, the SFTP client, the SSH connection and then
 * the tunnel. When known_hosts loads, host keys are checked against the real target even when the
 * socket goes to the tunnel's local end.
 */
package zalvoza.sshclient;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.sftp.FileMode;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts;
import net.schmizz.sshj.userauth.keyprovider.OpenSSHKeyFile;
import net.schmizz.sshj.xfer.FileSystemFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facilitates the execution of commands and the transfer of files over SSH.
 */
public class SSHClient {

	/**
	 * Pause between connection attempts in milliseconds; with MAX_RETRIES this gives at most 11
	 * sleeps, about 22 seconds of waiting.
	 */
	private static final long RETRY_WAIT_TIME = 2000;
	private static final int MAX_RETRIES = 10;
	private final Logger log = LoggerFactory.getLogger(getClass());
	private String host;
	private int port;
	private SSHTunnel tunnel;
	private net.schmizz.sshj.SSHClient client;
	private SFTPClient sftp;
	private Session session;

	public SSHClient(String host, int port) {
		this.host = host;
		this.port = port;
		client = new net.schmizz.sshj.SSHClient();
		addKnownHostsVerifier();
	}

	/**
	 * The verifier ignores the hostname sshj passes and checks the key against the configured host
	 * and port, because through a tunnel sshj sees localhost and the local port, which known_hosts
	 * entries would not match. If the file cannot be read, a warning is logged and no verifier is
	 * added.
	 */
	private void addKnownHostsVerifier() {
		File knownHostsFile = new File(new File(System.getProperty("user.home"), ".ssh"), "known_hosts");
		try {
			final OpenSSHKnownHosts knownHosts = new OpenSSHKnownHosts(knownHostsFile);
			this.client.addHostKeyVerifier(new HostKeyVerifier() {
				@Override
				public boolean verify(String hostname, int hostPort, PublicKey key) {
					return knownHosts.verify(SSHClient.this.host, SSHClient.this.port, key);
				}
			});
		} catch (IOException e) {
			this.log.warn("Error while loading known hosts", e);
		}
	}

	public void connect(String userName, String privateKeyFilePath) throws SSHClientException {
		connect(userName, privateKeyFilePath, 0);
	}

	/**
	 * Bad arguments or a missing key file are only logged, and the method returns without
	 * connecting or throwing. An already connected client returns at once. A timeOut of zero or
	 * less keeps sshj's default.
	 */
	public void connect(String userName, String privateKeyFilePath, int timeOut) throws SSHClientException {
		if (this.client.isConnected()) {
			return;
		}
		if (userName == null || userName.isEmpty()) {
			this.log.error("User name is null or empty");
			return;
		}
		if (privateKeyFilePath == null || privateKeyFilePath.isEmpty()) {
			this.log.error("Private key path is null or empty");
			return;
		}
		File privateKey = new File(privateKeyFilePath);
		if (!privateKey.exists()) {
			this.log.error("Private key does not exist");
			return;
		}
		if (timeOut > 0) {
			this.client.setConnectTimeout(timeOut);
		}
		// Connect and authentication failures both land in the catch and retry. attempt is
		// compared before it is incremented, so failures 1 to 11 sleep and retry and the 12th
		// throws: twelve attempts in all.
		int attempt = 0;
		while (true) {
			try {
				if (this.tunnel != null) {
					this.client.connect(this.tunnel.getLocalhost(), this.tunnel.getLocalPort());
					String msg = MessageFormat.format("Connected {0}:{1}", this.tunnel.getLocalhost(), this.tunnel.getLocalPort());
					this.log.info(msg);
				} else {
					this.client.connect(this.host, this.port);
					String msg = MessageFormat.format("Connected {0}:{1}", this.host, this.port);
					this.log.info(msg);
				}
				OpenSSHKeyFile keyProv = new OpenSSHKeyFile();
				keyProv.init(privateKey);
				this.client.authPublickey(userName, keyProv);
				String msg = MessageFormat.format("Authenticated {0} {1}", userName, privateKeyFilePath);
				this.log.info(msg);
				break;
			} catch (Exception e) {
				this.log.info("Failed establishing a connection", e);
				if (attempt++ > MAX_RETRIES) {
					this.log.error("Max retries reached while trying establishing a connection", e);
					throw new SSHClientException("Max retries reached while trying establishing a connection", e);
				}
				try {
					Thread.sleep(RETRY_WAIT_TIME);
				} catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					throw new SSHClientException("Interrupted while trying establishing a connection", e1);
				}
			}
		}
		// Reached only once connected. If this fails, sftp stays null, and the file methods below
		// rely on it.
		try {
			this.sftp = this.client.newSFTPClient();
		} catch (IOException e) {
			this.log.warn("Error while creating a SFTP client", e);
		}
	}

	public void createTunnel(String tunnelHost, int tunnelPort, String tunnelUserName, String tunnelPrivateKeyFilePath,
			int localPort) throws SSHClientException {
		createTunnel(tunnelHost, tunnelPort, tunnelUserName, tunnelPrivateKeyFilePath, localPort, 0);
	}

	/**
	 * Builds the tunnel at once, connecting to the jump host and binding a local port in
	 * [localPort, localPort + localRange] that forwards to this client's host and port. It is used
	 * only by a later connect.
	 */
	public void createTunnel(String tunnelHost, int tunnelPort, String tunnelUserName, String tunnelPrivateKeyFilePath,
			int localPort, int localRange) throws SSHClientException {
		this.tunnel = new SSHTunnel(tunnelHost, tunnelPort, tunnelUserName, tunnelPrivateKeyFilePath, this.host, this.port, localPort, localRange);
	}

	/**
	 * Session and SFTP run over the SSH connection, and that connection runs over the tunnel's
	 * local socket, so the tunnel is closed last. Close errors are logged and later steps still
	 * run.
	 */
	public void disconnect() {
		if (this.session != null) {
			try {
				this.session.close();
			} catch (TransportException | ConnectionException e) {
				this.log.warn("Error while closing the session", e);
			}
			this.session = null;
		}
		if (this.sftp != null) {
			try {
				this.sftp.close();
			} catch (IOException e) {
				this.log.warn("Error while closing the SFTP client", e);
			}
			this.sftp = null;
		}
		try {
			this.client.disconnect();
		} catch (IOException e) {
			this.log.warn("Error while closing the SSHClient", e);
		}
		if (this.tunnel != null) {
			this.tunnel.close();
		}
	}

	public boolean isConnected() {
		if (this.tunnel != null) {
			return this.tunnel.isConnected() && this.client.isConnected();
		}
		return this.client.isConnected();
	}

	/**
	 * Each call opens a new session and stores it in the field, so disconnect closes only the most
	 * recent one. Stdout is read to the end before stderr, then join waits for the exit status.
	 */
	public CommandResult execute(String command) throws IOException {
		this.session = this.client.startSession();
		Session.Command cmd = this.session.exec(command);
		String output = IOUtils.readFully(cmd.getInputStream()).toString();
		String error = IOUtils.readFully(cmd.getErrorStream()).toString();
		cmd.join();
		return new CommandResult(cmd.getExitStatus(), output, error);
	}

	public void remove(String remotePath) throws IOException {
		// Depth first: a directory's children are removed before rmdir, because SFTP removes only
		// empty directories.
		if (this.sftp.type(remotePath).equals(FileMode.Type.DIRECTORY)) {
			List<RemoteResourceInfo> infoList = this.sftp.ls(remotePath);
			for (RemoteResourceInfo info : infoList) {
				remove(info.getPath());
			}
			this.sftp.rmdir(remotePath);
		} else {
			this.sftp.rm(remotePath);
		}
	}

	public void createDirectory(String remoteDirectoryPath) throws IOException {
		this.sftp.mkdirs(remoteDirectoryPath);
	}

	public boolean stat(String remotePath) throws IOException {
		return this.sftp.statExistence(remotePath) != null;
	}

	public void download(String localFilePath, String remoteFilePath) throws IOException {
		File file = new File(localFilePath);
		File parent = file.getParentFile();
		// Creates missing local parent directories so sftp.get can write the file; the mkdirs
		// result is not checked.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileSystemFile localFile = new FileSystemFile(localFilePath);
		this.sftp.get(remoteFilePath, localFile);
	}

	public void upload(String localFilePath, String remoteFilePath) throws IOException {
		// Remote parent directories are created first, split off with the server's path separator.
		// A path with no directory gives an empty parent, which mkdirs takes as the working
		// directory. After the copy, the permissions are set from the local file.
		this.sftp.mkdirs(this.sftp.getSFTPEngine().getPathHelper().getComponents(remoteFilePath).getParent());
		FileSystemFile localFile = new FileSystemFile(localFilePath);
		this.sftp.put(localFile, remoteFilePath);
		setMode(remoteFilePath, localFilePath);
	}

	/**
	 * Group and other get read, plus execute for directories; the owner bits come from canRead,
	 * canWrite and canExecute. A readable, writable, non-executable file gives 0x24 + 0x80 + 0x100
	 * = 0x1A4, octal 0644. For a directory, each remote child takes the mode of the local entry
	 * with the same name.
	 */
	private void setMode(String remotePath, String localPath) throws IOException {
		File file = new File(localPath);
		int perm = 0;
		if (file.isDirectory()) {
			perm += 0x2D; // ---r-xr-x
		} else if (file.isFile()) {
			perm += 0x24; // ----r--r--
		}
		perm += file.canExecute() ? 0x40 : 0x0;
		perm += file.canWrite() ? 0x80 : 0x0;
		perm += file.canRead() ? 0x100 : 0x0;
		this.sftp.chmod(remotePath, perm);
		if (this.sftp.type(remotePath).equals(FileMode.Type.DIRECTORY)) {
			List<RemoteResourceInfo> infoList = this.sftp.ls(remotePath);
			for (RemoteResourceInfo info : infoList) {
				setMode(info.getPath(), localPath + File.separator + info.getName());
			}
		}
	}

	/**
	 * Returns only files, keyed by full remote path and mapped to the SFTP modification time. Full
	 * paths keep same-named files at different levels apart.
	 */
	public Map<String, Long> listFiles(String remotePath) throws IOException {
		Map<String, Long> files = new HashMap<String, Long>();
		for (RemoteResourceInfo info : this.sftp.ls(remotePath)) {
			if (info.isDirectory()) {
				files.putAll(listFiles(info.getPath()));
			} else {
				files.put(info.getPath(), info.getAttributes().getMtime());
			}
		}
		return files;
	}

	/**
	 * Same walk as listFiles, but directories are also added, each with its own mtime.
	 */
	public Map<String, Long> listFilesAndDirectories(String remotePath) throws IOException {
		Map<String, Long> files = new HashMap<String, Long>();
		for (RemoteResourceInfo info : this.sftp.ls(remotePath)) {
			if (info.isDirectory()) {
				files.put(info.getPath(), info.getAttributes().getMtime());
				files.putAll(listFilesAndDirectories(info.getPath()));
			} else {
				files.put(info.getPath(), info.getAttributes().getMtime());
			}
		}
		return files;
	}

	/**
	 * Unlike isConnected, this ignores the main client and reports only whether a tunnel exists
	 * with its SSH link up.
	 */
	public boolean isTunneled() {
		return this.tunnel != null && this.tunnel.isConnected();
	}

}
