/*
 * Runs a live walk through the SSHClient calls against the server named by the arguments. When
 * tunnel arguments are given, the tunnel is requested before connecting. It then runs a command,
 * writes a local temp file, uploads it and stats and lists the remote folder. It downloads the
 * file into a fresh local subfolder, removes the remote folder and stats it again. Disconnection
 * sits in a finally block.
 */
package zalvoza.sshclient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Shows the calls of {@link SSHClient} against a real SSH server.
 *
 * <p>Arguments: host port user privateKeyPath remoteFolder [tunnelHost tunnelPort localPort]. The
 * remote folder is removed at the end.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String user = args[2];
		String key = args[3];
		String remoteFolder = args[4];
		SSHClient client = new SSHClient(args[0], Integer.parseInt(args[1]));
		// Only a full set of three tunnel arguments makes a tunnel, and it must come before
		// connect.
		if (args.length >= 8) {
			client.createTunnel(args[5], Integer.parseInt(args[6]), user, key, Integer.parseInt(args[7]));
		}
		client.connect(user, key);
		System.out.println("connected: " + client.isConnected() + ", tunneled: " + client.isTunneled());
		try {
			CommandResult result = client.execute("uname -a");
			System.out.println("exit status: " + result.getExitStatus());
			System.out.println("output: " + result.getOutput());
			System.out.println("error: " + result.getError());

			Path local = Files.createTempDirectory("example");
			Path file = Files.write(local.resolve("hello.txt"), "Hello over SSH".getBytes(StandardCharsets.UTF_8));
			client.upload(file.toString(), remoteFolder + "/hello.txt");
			System.out.println("stat " + remoteFolder + ": " + client.stat(remoteFolder));
			System.out.println("listing: " + client.listFilesAndDirectories(remoteFolder));

			// The back folder does not exist yet, so download has to create it.
			File back = local.resolve("back/hello.txt").toFile();
			client.download(back.getPath(), remoteFolder + "/hello.txt");
			System.out.println("downloaded: " + new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));

			client.remove(remoteFolder);
			System.out.println("stat " + remoteFolder + " after remove: " + client.stat(remoteFolder));
		} finally {
			// This runs even when a step throws, so the session is closed on every way out of the
			// try.
			client.disconnect();
		}
	}
}
