/*
 * Stand-in for the maker's frame analyzer export: -vpreport <capture file> <report file> reads a frame-data
 * capture, one frame a line of name=value counters, and writes a CSV report: a header of the counter names,
 * then a row a frame.
 */
package com.zalrato.vdt.vanalyzer.ui.actions;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.app.IApplication;

public class HeadlessExportFrameDataProcess {
	private String capture;
	private String report;

	public HeadlessExportFrameDataProcess(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if ("-vpreport".equals(args[i])) {
				capture = i + 1 < args.length ? args[i + 1] : null;
				report = i + 2 < args.length ? args[i + 2] : null;
			}
		}
	}

	public Object start() throws Exception {
		if (capture == null || report == null) {
			System.err.println("Error: give the capture file and the report file after -vpreport.");
			return 1;
		}
		if (!new File(capture).isFile()) {
			System.err.println("Error: the capture file " + capture + " does not exist.");
			return 1;
		}
		Set<String> counters = new LinkedHashSet<String>();
		List<Map<String, String>> frames = new ArrayList<Map<String, String>>();
		for (String line : Files.readAllLines(new File(capture).toPath())) {
			if (line.isBlank())
				continue;
			Map<String, String> frame = new LinkedHashMap<String, String>();
			for (String counter : line.trim().split("\\s+")) {
				String[] pair = counter.split("=", 2);
				frame.put(pair[0], pair.length > 1 ? pair[1] : "");
			}
			counters.addAll(frame.keySet());
			frames.add(frame);
		}
		List<String> rows = new ArrayList<String>();
		rows.add(String.join(",", counters));
		for (Map<String, String> frame : frames) {
			List<String> row = new ArrayList<String>();
			for (String counter : counters)
				row.add(frame.getOrDefault(counter, ""));
			rows.add(String.join(",", row));
		}
		Files.write(new File(report).toPath(), rows);
		System.out.println("Report of " + frames.size() + " frames written: " + report);
		return IApplication.EXIT_OK;
	}
}
