/*
 * Stand-in for the maker's graph-binary generator: writes <project folder>/<project>.nb for a model project,
 * a header with the layer's size and, for a quantized project, its range, then the weights.
 */
package com.zalrato.vdt.core;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.app.IApplication;

public class HeadlessGraphBinaryProcess {
	private String projectName = "";

	public HeadlessGraphBinaryProcess(String[] args) {
		for (int i = 0; i + 1 < args.length; i++)
			if ("-gbuild".equals(args[i]))
				projectName = args[i + 1];
	}

	public Object start0(IProgressMonitor monitor) throws Exception {
		IProject project = HeadlessRunProcess.findProject(projectName);
		File[] sources = project == null ? null : project.getLocation().append("src").toFile().listFiles((dir, name) -> name.endsWith(".c"));
		if (sources == null || sources.length == 0)
			return HeadlessRunApplicationProcess.error(null, "project '" + projectName + "' does not exist or holds no model.");
		// The model's settings are the #define lines of the generated source.
		Map<String, String> defines = new HashMap<String, String>();
		for (String line : Files.readAllLines(sources[0].toPath())) {
			String[] words = line.split("\\s+", 3);
			if (words.length == 3 && "#define".equals(words[0]))
				defines.put(words[1], words[2].replace("\"", ""));
		}
		byte[] weights = Files.readAllBytes(project.getLocation().append("src").append(defines.get("WEIGHTS_FILE")).toFile().toPath());
		boolean quantized = "1".equals(defines.get("QUANTIZED"));
		File binary = project.getLocation().append(projectName + ".nb").toFile();
		int steps = 20;
		monitor.beginTask("Generating " + binary.getName(), steps + 1);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(binary))) {
			out.writeBytes("NBG1");
			out.writeInt(weights.length);
			out.writeBoolean(quantized);
			if (quantized) {
				out.writeDouble(Double.parseDouble(defines.get("QUANT_MIN")));
				out.writeDouble(Double.parseDouble(defines.get("QUANT_MAX")));
			}
			monitor.worked(1);
			for (int step = 0; step < steps; step++) {
				int from = weights.length * step / steps;
				out.write(weights, from, weights.length * (step + 1) / steps - from);
				monitor.worked(1);
			}
		}
		monitor.done();
		System.out.println("Graph binary written: " + binary);
		return IApplication.EXIT_OK;
	}
}
