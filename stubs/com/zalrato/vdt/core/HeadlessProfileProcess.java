/*
 * Stand-in for the maker's profiler front end: runs the program of a built model project once for each input
 * file and reports the program's lines and the wall time of each run, on stdout and in the -vlog file.
 */
package com.zalrato.vdt.core;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.AbstractProcessHandler;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.app.IApplication;

public class HeadlessProfileProcess extends HeadlessRunProcess {

	public HeadlessProfileProcess(String[] args) {
		super(args);
	}

	/** 0 when the project is built and the weights file and an input are given; else says why. */
	public int getStatus() {
		if (program() == null) {
			System.err.println("Error: project '" + projectName + "' does not exist or is not built.");
			return 1;
		}
		if (programArguments.size() < 2) {
			System.err.println("Error: give the weights file and at least one input file.");
			return 1;
		}
		return 0;
	}

	public Object StartProfile() throws Exception {
		File program = program();
		List<String> report = new ArrayList<String>();
		AbstractProcessHandler collector = new AbstractProcessHandler(new NullProgressMonitor(), null) {
			@Override
			public synchronized void handleProcessConsole(String line, boolean isStdout) {
				System.out.println(line);
				report.add(line);
			}
		};
		collector.handleProcessConsole("Profile of " + projectName, true);
		long total = 0;
		int status = 0;
		for (String input : programArguments.subList(1, programArguments.size())) {
			long start = System.nanoTime();
			status |= HeadlessRunApplicationProcess.run(new String[] { program.getPath(), programArguments.get(0), input }, null, collector);
			long time = (System.nanoTime() - start) / 1000000;
			total += time;
			collector.handleProcessConsole("wall time: " + input + ": " + time + " ms", true);
		}
		collector.handleProcessConsole("total wall time: " + total + " ms", true);
		if (log != null)
			Files.write(new File(log).toPath(), report);
		return status == 0 ? IApplication.EXIT_OK : Integer.valueOf(status);
	}
}
