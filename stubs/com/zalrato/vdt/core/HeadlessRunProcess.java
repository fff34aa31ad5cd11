/*
 * Stand-in for the maker's accelerator-simulator run: runs the program that a build of a model project wrote,
 * with the arguments that are no flags, and hands its lines to a process handler. The simulator flags are
 * taken with their values; no simulator is needed.
 */
package com.zalrato.vdt.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.AbstractProcessHandler;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class HeadlessRunProcess {
	/** Flags followed by a value; every other argument that is no flag goes to the program. */
	private static final List<String> VALUE_FLAGS = List.of("-run", "-profile", "-vcfg", "-vlog", "-vdr", "-vdw",
			"-vdt", "-var", "-vaw", "-vat", "-vl2", "-vas");

	protected String projectName = "";
	protected String log;
	protected final List<String> programArguments = new ArrayList<String>();

	public HeadlessRunProcess(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (VALUE_FLAGS.contains(args[i]) && i + 1 < args.length) {
				if ("-vlog".equals(args[i]))
					log = args[i + 1];
				else if ("-run".equals(args[i]) || "-profile".equals(args[i]))
					projectName = args[i + 1];
				i++;
			} else if (!args[i].startsWith("-")) {
				programArguments.add(args[i]);
			}
		}
	}

	/** The workspace project of that name, or null when there is none. */
	public static IProject findProject(String name) {
		if (name.isEmpty() || name.contains("/"))
			return null;
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		return project.exists() ? project : null;
	}

	/** The newest program that a build wrote, <project>/<config>/<project>, or null when it is not built. */
	protected File program() {
		IProject project = findProject(projectName);
		File[] configs = project == null ? null : project.getLocation().toFile().listFiles(File::isDirectory);
		File newest = null;
		for (File config : configs == null ? new File[0] : configs) {
			File program = new File(config, projectName);
			if (program.isFile() && program.canExecute() && (newest == null || program.lastModified() > newest.lastModified()))
				newest = program;
		}
		return newest;
	}

	public Object StartProgram(AbstractProcessHandler handler) throws Exception {
		File program = program();
		if (program == null)
			return HeadlessRunApplicationProcess.error(handler, "project '" + projectName + "' does not exist or is not built.");
		handler.getMonitor().beginTask(projectName, programArguments.size());
		List<String> command = new ArrayList<String>(programArguments);
		command.add(0, program.getPath());
		return HeadlessRunApplicationProcess.run(command.toArray(new String[0]), null, handler);
	}
}
