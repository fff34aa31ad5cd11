/*
 * Stand-in for CDT's headless managed build, which no registry serves: -build and -cleanBuild
 * <project>[/<config>] compile the project's src/*.c with the machine's C compiler (cc) into
 * <project>/<config>/<project>, Release being the configuration when none is given.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import com.zalrato.vdt.core.HeadlessProfileProcessMonitor;
import com.zalrato.vdt.core.HeadlessRunApplicationProcess;
import com.zalrato.vdt.core.HeadlessRunProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.cdt.core.AbstractProcessHandler;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class HeadlessBuilder {

	public Object start0(IApplicationContext context, String[] args, AbstractProcessHandler handler) throws Exception {
		Object result = IApplication.EXIT_OK;
		for (int i = 0; i + 1 < args.length && IApplication.EXIT_OK.equals(result); i++) {
			if ("-build".equals(args[i]) || "-cleanBuild".equals(args[i]))
				result = build(args[i + 1], "-cleanBuild".equals(args[i]), handler);
		}
		return result;
	}

	private Object build(String target, boolean clean, AbstractProcessHandler handler) throws Exception {
		String name = target.split("/")[0];
		String config = target.indexOf('/') > 0 ? target.substring(target.indexOf('/') + 1) : "Release";
		IProject project = HeadlessRunProcess.findProject(name);
		File[] sources = project == null ? null : project.getLocation().append("src").toFile().listFiles((dir, file) -> file.endsWith(".c"));
		if (sources == null || sources.length == 0)
			return HeadlessRunApplicationProcess.error(handler, "project '" + name + "' does not exist in the workspace or has no C source.");
		if (handler != null)
			handler.getMonitor().beginTask("Building " + name + "/" + config, 100);
		File output = project.getLocation().append(config).toFile();
		if (clean && output.exists()) {
			try (Stream<java.nio.file.Path> files = Files.walk(output.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		output.mkdirs();
		List<String> command = new ArrayList<String>(List.of("cc", "-O2", "-o", new File(output, name).getPath()));
		for (File source : sources)
			command.add(source.getPath());
		HeadlessRunApplicationProcess.print(handler, "Building " + name + "/" + config + ": " + String.join(" ", command), true);
		Integer status = HeadlessRunApplicationProcess.run(command.toArray(new String[0]), null, handler);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		project.getWorkspace().save(true, null);
		if (status != 0)
			return HeadlessRunApplicationProcess.error(handler, "build of " + name + "/" + config + " failed.");
		HeadlessRunApplicationProcess.print(handler, HeadlessProfileProcessMonitor.progressLine("Progress:", 100), true);
		HeadlessRunApplicationProcess.print(handler, "Build finished: " + new File(output, name), true);
		return status;
	}
}
