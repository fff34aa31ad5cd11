/*
 * Stand-in for the maker's process runner: runs a command line and hands each line that it prints, on stdout
 * and stderr, to a process handler, or prints it when there is no handler.
 */
package com.zalrato.vdt.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.eclipse.cdt.core.AbstractProcessHandler;
import org.eclipse.core.runtime.Platform;

public class HeadlessRunApplicationProcess {
	private final String[] cmdline;

	public HeadlessRunApplicationProcess(String[] cmdline) {
		this.cmdline = cmdline;
	}

	public void cacheNativeEnvironment(Map<String, String> map) {
		map.putAll(System.getenv());
	}

	/**
	 * Runs the command line with exactly the given environment; a bare command name that the install location
	 * holds, such as acuityc, runs from there. Returns the exit status. The caller has begun the task on the
	 * handler's monitor: a nested beginTask would make a SubProgressMonitor drop the progress.
	 */
	public Object StartProgram(AbstractProcessHandler handler, Map<String, String> environment) throws IOException, InterruptedException {
		String[] command = cmdline.clone();
		File installed = new File(Platform.getInstallLocation().getURL().getPath(), command[0]);
		if (command[0].indexOf('/') < 0 && installed.canExecute())
			command[0] = installed.getPath();
		return run(command, environment, handler);
	}

	/** Runs a command in this process's working directory; a null environment keeps this process's one. */
	public static Integer run(String[] command, Map<String, String> environment, AbstractProcessHandler handler) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(command);
		if (environment != null) {
			builder.environment().clear();
			builder.environment().putAll(environment);
		}
		Process process = builder.start();
		process.getOutputStream().close();
		Thread errors = new Thread(() -> pump(process.getErrorStream(), false, handler));
		errors.start();
		pump(process.getInputStream(), true, handler);
		errors.join();
		return process.waitFor();
	}

	private static void pump(InputStream stream, boolean isStdout, AbstractProcessHandler handler) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			for (String line; (line = reader.readLine()) != null;)
				print(handler, line, isStdout);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Hands a line to the handler, or prints it on stdout or stderr when there is none. */
	public static void print(AbstractProcessHandler handler, String line, boolean isStdout) {
		if (handler != null)
			handler.handleProcessConsole(line, isStdout);
		else if (isStdout)
			System.out.println(line);
		else
			System.err.println(line);
	}

	/** Reports an error line and returns the failure status. */
	public static Integer error(AbstractProcessHandler handler, String message) {
		print(handler, "Error: " + message, false);
		return 1;
	}
}
