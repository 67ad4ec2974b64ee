package zalvoza.sshclient;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.text.MessageFormat;

import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder;
import net.schmizz.sshj.userauth.keyprovider.OpenSSHKeyFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementação de um túnel SSH.
 *
 * <p>Formato do túnel: localhost:localPort -> unreachableHost:unreachablePort
 *
 * <p>Para estabelecer o túnel o sistema precisa realizar as seguintes operações (em ordem):
 *
 * <ol>
 * <li> Estabelecer uma conexão SSH com o host alcançável (reachableHost:reachablePort);
 * <li> Alocar um socket    (porta livre na interface loopback (iloopback));
 * <li> Abrir uma *forward port*  (dado um host, uma porta e um ServerSocket, o sistema redireciona os dados recebidos para unreachableHost:unreachablePort);
 * <li> Lançar uma *thread* para escutar o *forward port*.
 * </ol>
 */
class SSHTunnel implements AutoCloseable {

	/**
	 * Both the bound socket and the forwarder parameters use this name, so callers of getLocalhost
	 * reach the bound address.
	 */
	private static final String LOCALHOST = "localhost";
	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * The port actually bound, set by createServerSocket. It may be above the requested port.
	 */
	private int localPort;
	private final net.schmizz.sshj.SSHClient sshTunnelClient;
	private final ServerSocket tunnelSocket;

	/**
	 * Cria um novo túnel SSH.
	 *
	 * @param reachableHost
	 *            String Host a ser alcançado através de uma conexão SSH
	 *
	 * @param reachablePort
	 *            int Porta associada ao host alcançável
	 *
	 * @param reachableUserName
	 *            String Nome associado a chave SSH utilizada para conexão com o host alcançável
	 *
	 * @param reachablePrivateKeyFilePath
	 *            String Caminho competo do arquivo contendo a chave SSH utilizada para conexão com o host alcançável
	 *
	 * @param unreachableHost
	 *            String Host que se deseja alcançar através de um túnel SSH
	 *
	 * @param unreachablePort
	 *            int Porta do host inalcançável
	 *
	 * @param localPort
	 *            int Porta utilizada no host local.
	 *            <p>
	 *            Caso a porta local esteja indisponível novas tentativas serão efetuadas
	 *
	 * @param localRange
	 *            int Determina o máximo de tentativas que deverão ser feitas para descoberta
	 *            de uma porta livre
	 *
	 * @throws SSHClientException
	 *             Em caso de qualquer falha um SSHClientException é criado descrevendo o problema
	 */
	public SSHTunnel(String reachableHost, int reachablePort, String reachableUserName, String reachablePrivateKeyFilePath,
			String unreachableHost, int unreachablePort, int localPort, int localRange) throws SSHClientException {
		// Verify Reachable Host
		if (reachableHost == null || reachableHost.isEmpty()) {
			throw new SSHClientException("Reachable host is null or empty");
		}
		// Verify Reachable Port
		if (reachablePort <= 0) {
			throw new SSHClientException("Invalid reachable port");
		}
		// Verify Reachable User name
		if (reachableUserName == null || reachableUserName.isEmpty()) {
			throw new SSHClientException("User name is null or empty");
		}
		// Verify Reachable Private Key
		if (reachablePrivateKeyFilePath == null || reachablePrivateKeyFilePath.isEmpty()) {
			throw new SSHClientException("Private key path is null or empty");
		}
		File reachablePrivateKey = new File(reachablePrivateKeyFilePath);
		if (!reachablePrivateKey.exists()) {
			throw new SSHClientException("Private key does not exist");
		}
		// Verify Unreachable Host
		if (unreachableHost == null || unreachableHost.isEmpty()) {
			throw new SSHClientException("Unreachable Host is null or empty");
		}
		// Verify Unreachable Port
		if (unreachablePort <= 0) {
			throw new SSHClientException("Invalid unreachable port");
		}
		// Verify Local Port
		if (localPort <= 0) {
			throw new SSHClientException("Invalid local port");
		}
		// Verify local Port Range
		if (localRange < 0) {
			throw new SSHClientException("Invalid local port range");
		}

		// Ports from localPort to localPort + localRange inclusive are tried. For example, 2222
		// with a range of 3 tries 2222 to 2225.
		int initLocalPortRange = localPort;
		int endLocalPortRange = localPort + localRange;

		this.sshTunnelClient = new net.schmizz.sshj.SSHClient();
		// The hop host's key is checked only against the user's known_hosts.
		SSHUtils.addBlankHostKeyVerifier(this.sshTunnelClient);

		OpenSSHKeyFile keyProv = new OpenSSHKeyFile();
		keyProv.init(reachablePrivateKey);
		try {
			// Connect to reachable host
			this.sshTunnelClient.connect(reachableHost, reachablePort);
			// Authenticate against reachable host
			this.sshTunnelClient.authPublickey(reachableUserName, keyProv);
			// Allocate the local server socket
			this.tunnelSocket = createServerSocket(LOCALHOST, initLocalPortRange, endLocalPortRange);
		} catch (Exception e) {
			// localPort is passed through Integer.toString so MessageFormat adds no grouping, as
			// in "2,222".
			String errMsg = MessageFormat.format("Error while creating tunnel {0}:{1} -> {4}:{5} at local port {6} [{2} {3}]",
					reachableHost, reachablePort, reachableUserName, reachablePrivateKeyFilePath, unreachableHost, unreachablePort,
					Integer.toString(localPort));
			try {
				this.sshTunnelClient.disconnect();
			} catch (IOException ignore) {
				// Do nothing
			}
			throw new SSHClientException(errMsg, e);
		}
		// Uses the port actually bound, which may differ from localPort.
		LocalPortForwarder.Parameters params = new LocalPortForwarder.Parameters(LOCALHOST, this.tunnelSocket.getLocalPort(), unreachableHost, unreachablePort);
		// listen() blocks until the socket closes. Forwarding therefore runs on its own thread,
		// and the constructor returns once the socket is bound.
		Thread tunnelThread = new Thread() {

			@Override
			public void run() {
				try {
					String msg = MessageFormat.format("Creating tunnel {0}:{1} -> {4}:{5} at local port {6} [{2} {3}]",
							reachableHost, reachablePort, reachableUserName, reachablePrivateKeyFilePath, unreachableHost, unreachablePort,
							Integer.toString(localPort));
					SSHTunnel.this.log.info(msg);
					// Closing tunnelSocket ends listen() with a SocketException, which is treated
					// as a normal shutdown. Either way, the finally block disconnects, after which
					// isConnected is false.
					SSHTunnel.this.sshTunnelClient.newLocalPortForwarder(params, SSHTunnel.this.tunnelSocket).listen();
				} catch (SocketException e) {
					// Connection closed
				} catch (IOException e) {
					SSHTunnel.this.log.error("Error while forwarding port", e);
				} finally {
					try {
						SSHTunnel.this.sshTunnelClient.disconnect();
					} catch (IOException ignore) {
						// Do nothing
					}
				}
			}
		};
		tunnelThread.start();
	}

	public SSHTunnel(String reachableHost, int reachablePort, String reachableUserName, String reachablePrivateKeyFilePath,
			String unreachableHost, int unreachablePort, int localPort) throws SSHClientException {
		this(reachableHost, reachablePort, reachableUserName, reachablePrivateKeyFilePath, unreachableHost, unreachablePort, localPort, 0);
	}

	/**
	 * Tries ports upward one at a time with a one-second pause. Only a BindException moves to the
	 * next port; any other I/O error is rethrown.
	 */
	private ServerSocket createServerSocket(String host, int initPortRange, int endPortRange) throws IOException, SSHClientException {
		int port = initPortRange;
		ServerSocket serverSocket = null;
		for (; ;) {
			try {
				serverSocket = new ServerSocket();
				// Address reuse has to be set before bind to take effect.
				serverSocket.setReuseAddress(true);
				serverSocket.bind(new InetSocketAddress(host, port));
				break;
			} catch (BindException e) {
				serverSocket.close();
				port++;
				try {
					if (port > endPortRange) {
						// When the range is 0, the message names the single port.
						if (initPortRange == endPortRange) {
							String msg = MessageFormat.format("Port {0} is in use.", Integer.toString(initPortRange));
							throw new SSHClientException(msg);
						}
						String msg = MessageFormat.format("All local ports in the range [{0} - {1}] are in use.",
								Integer.toString(initPortRange), Integer.toString(endPortRange));
						throw new SSHClientException(msg);
					}
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw new SSHClientException("Interrupted while looking for a free local port", ie);
				}
			}
		}
		this.localPort = port;
		return serverSocket;
	}

	public String getLocalhost() {
		return LOCALHOST;
	}

	public int getLocalPort() {
		return this.localPort;
	}

	/**
	 * False once the forwarding thread has ended, since that thread disconnects the client on
	 * exit.
	 */
	public boolean isConnected() {
		return this.sshTunnelClient.isConnected();
	}

	@Override
	public void close() {
		// Closing the socket is what stops forwarding. The listener thread then disconnects the
		// SSH client.
		Thread stopTunnelSocketThread = new Thread() {
			@Override
			public void run() {
				try {
					SSHTunnel.this.tunnelSocket.close();
				} catch (IOException ie) {
				}
			}
		};
		stopTunnelSocketThread.run();
	}

}
