/*
 * Runs shell commands as root by starting su and writing each command as a line to its standard
 * input, followed by exit. A static probe checks beforehand whether su grants uid 0. Subclasses
 * supply the command list through getCommandsToExecute, which execute calls once per run. Each
 * call starts its own su process, so no state is shared between calls.
 */
package be.melveren.batterycalibration;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs commands through su. Subclasses give the commands to run.
 */
public abstract class ExecuteAsRootBase {

	/**
	 * True only when su starts and its shell answers `id` as uid 0.
	 */
	public static boolean canRunRootCommands() {
		try {
			Process suProcess = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());
			BufferedReader is = new BufferedReader(new InputStreamReader(suProcess.getInputStream()));

			os.writeBytes("id\n");
			os.flush();
			// A su that refuses ends without an answer
			String currUid = is.readLine();
			// The null check covers a stream that closed without a line, and any answer containing
			// uid=0 counts, for example "uid=0(root) gid=0(root)".
			boolean retval = currUid != null && currUid.contains("uid=0");

			os.writeBytes("exit\n");
			os.flush();
			suProcess.waitFor();
			os.close();
			return retval;
		} catch (IOException | InterruptedException e) {
			Log.d("ROOT", "Root access rejected", e);
			return false;
		}
	}

	/**
	 * Runs getCommandsToExecute() in su; true only when su ends with status 0.
	 */
	public final boolean execute() {
		try {
			ArrayList<String> commands = getCommandsToExecute();
			Process suProcess = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());

			for (String currCommand : commands) {
				os.writeBytes(currCommand + "\n");
			}
			// Without the trailing exit the shell would keep reading stdin and waitFor would
			// block; a bare exit ends the shell with the last command's status, so a failing final
			// command makes execute return false.
			os.writeBytes("exit\n");
			os.flush();
			int status = suProcess.waitFor();
			os.close();
			return status == 0;
		} catch (IOException | InterruptedException e) {
			Log.w("ROOT", "Error executing root commands", e);
			return false;
		}
	}

	protected abstract ArrayList<String> getCommandsToExecute();
}
