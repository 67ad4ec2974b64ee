package zalvoza.sshclient;

/**
 * Thrown when a connection or a tunnel cannot be set up.
 */
public class SSHClientException extends Exception {

	/**
	 * Exception is Serializable, and this number is the class version checked when an instance is
	 * read back.
	 */
	private static final long serialVersionUID = 1L;

	public SSHClientException(String message) {
		super(message);
	}

	public SSHClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
