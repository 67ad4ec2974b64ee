/*
 * Loads the default known_hosts into the given client and ignores load failures.
 */
package zalvoza.sshclient;

import java.io.IOException;

public class SSHUtils {

	public static void addBlankHostKeyVerifier(net.schmizz.sshj.SSHClient ssh) {
		try {
			ssh.loadKnownHosts();
		} catch (IOException e) {
			// Do nothing
		}
	}
}
