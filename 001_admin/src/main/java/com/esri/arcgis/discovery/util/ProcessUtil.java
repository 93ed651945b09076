package com.esri.arcgis.discovery.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Runs and ends operating system processes.
 */
public class ProcessUtil {

	/** Runs the command and reads the first line of its output as a number; the default when that fails. */
	public static int runIntCommand(String[] command, int defaultValue) {
		try {
			// Errors are merged into the output, so an error line comes first, fails the parse and
			// yields the default.
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			String line;
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				line = r.readLine();
				// Reads to the end so the process cannot block on a full pipe before waitFor.
				while (r.readLine() != null) {
					// drain
				}
			}
			p.waitFor();
			// The exit code is ignored: output "42" gives 42 and empty output gives the default.
			return line == null ? defaultValue : Integer.parseInt(line.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Forcibly ends every process of this machine whose executable has that name (with or without
	 * extension), of that user when the user is not null.
	 */
	public static void kill(String processName, String user) {
		ProcessHandle.allProcesses().forEach(ph -> {
			ProcessHandle.Info info = ph.info();
			String cmd = info.command().orElse(null);
			// Skips processes whose command the OS hides from this user, and this process itself.
			if (cmd == null || ph.pid() == ProcessHandle.current().pid()) {
				return;
			}
			String name = new File(cmd).getName();
			// Drops the last extension: "java.exe" gives "java", so the name "java" matches
			// either.
			String bare = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
			if ((name.equalsIgnoreCase(processName) || bare.equalsIgnoreCase(processName))
					&& (user == null || user.equalsIgnoreCase(info.user().orElse("")))) {
				ph.destroyForcibly();
			}
		});
	}

	/** Forcibly ends the processes whose ids the files of the pids directory hold. */
	public static void killProcessesFromPidFiles() {
		File[] files = new File(PathFinder.getPidsDir(false)).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			try {
				long pid = Long.parseLong(FileUtil.readFileAsString(f.getAbsolutePath()).trim());
				// Each file must hold only a pid; other files are skipped. The files are left in
				// place.
				ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
			} catch (Exception e) {
				// not a pid file
			}
		}
	}
}
