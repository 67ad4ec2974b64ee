package zalvoza.sshclient;

/**
 * The result of a command run by {@link SSHClient#execute(String)}: its exit status, its output and
 * its error output.
 */
public class CommandResult {

	/**
	 * Integer rather than int so that null can mark a command whose exit status the server never
	 * sent; output and error are kept as given.
	 */
	private final Integer exitStatus;
	private final String output;
	private final String error;

	public CommandResult(Integer exitStatus, String output, String error) {
		this.exitStatus = exitStatus;
		this.output = output;
		this.error = error;
	}

	/**
	 * The command's exit status, or null when the server sent none.
	 */
	public Integer getExitStatus() {
		return this.exitStatus;
	}

	/**
	 * Everything the command wrote to its standard output.
	 */
	public String getOutput() {
		return this.output;
	}

	/**
	 * Everything the command wrote to its standard error.
	 */
	public String getError() {
		return this.error;
	}
}
