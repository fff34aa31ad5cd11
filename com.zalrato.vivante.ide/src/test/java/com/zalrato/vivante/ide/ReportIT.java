/*
 * Builds one model project for the whole class and checks the three reports against it: -vpreport,
 * which needs no NN variable, -profile, which runs the built program, and -gbuild, which writes
 * the graph binary. The folder, the workspace and the project p are shared by all tests. No test
 * changes the project's sources, so the order of the tests does not matter.
 */
package com.zalrato.vivante.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 3, 9 and 10: vpreport, and profile and gbuild on a project that mbuild and -build made. */
public class ReportIT {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File dir;

	@BeforeClass
	public static void buildAProject() throws Exception {
		dir = folder.getRoot();
		// An 8-byte model and a 4-byte input; the length of the graph binary below depends on the
		// 8.
		Files.write(new File(dir, "net.pb").toPath(), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		Files.write(new File(dir, "in.bin").toPath(), new byte[] { 9, 8, 7, 6 });
		// The -mbuild result is not checked on its own; the build after it fails if no project was
		// made.
		Acuityc.run(dir, true, "-data", "ws", "-mbuild", "p", "-model", "net.pb");
		assertEquals(0, Acuityc.run(dir, true, "-data", "ws", "-build", "p").exit);
	}

	@Test
	public void vpreportWritesACsvRowAFrame() throws Exception {
		// Two frames. The header names every key once, in an order that first appearance and
		// sorting both give here. A key missing from a frame leaves an empty cell, so the first
		// row is "100,5,".
		Files.write(new File(dir, "capture.txt").toPath(), List.of("cycles=100 reads=5", "cycles=120 writes=7 reads=6"));
		Acuityc run = Acuityc.run(dir, false, "-data", "ws", "-vpreport", "capture.txt", "report.csv");
		assertEquals(run.output, 0, run.exit);
		assertEquals(List.of("cycles,reads,writes", "100,5,", "120,6,7"), Files.readAllLines(new File(dir, "report.csv").toPath()));

		Acuityc missing = Acuityc.run(dir, false, "-data", "ws", "-vpreport", "none.txt", "report.csv");
		assertNotEquals(0, missing.exit);
		assertTrue(missing.output, missing.output.contains("Error: the capture file none.txt does not exist."));
	}

	@Test
	public void profileReportsTheRunOfTheBuiltProgram() throws Exception {
		// net.pb gives the weights file net.data. -vcfg takes c as its value, and -vlog names the
		// file that receives the same lines that are printed.
		Acuityc run = Acuityc.run(dir, true, "-data", "ws", "-profile", "p", "ws/p/src/net.data", "in.bin", "-vcfg", "c", "-vlog", "profile.log");
		assertEquals(run.output, 0, run.exit);
		assertTrue(run.output, run.output.matches("(?s).*input file in.bin\noutput:( \\S+)+\n.*wall time: in.bin: \\d+ ms\n.*"));
		assertTrue(Files.readString(new File(dir, "profile.log").toPath()).contains("wall time: in.bin:"));

		Acuityc unbuilt = Acuityc.run(dir, true, "-data", "ws", "-profile", "none", "x", "in.bin");
		assertTrue(unbuilt.output, unbuilt.output.contains("Error: project 'none' does not exist or is not built."));
		assertNotEquals(0, unbuilt.exit);

		// The project is built but the weights file is missing; the program's own error must reach
		// the output.
		Acuityc failed = Acuityc.run(dir, true, "-data", "ws", "-profile", "p", "none.data", "in.bin");
		assertTrue(failed.output, failed.output.contains("can't read none.data"));
		assertNotEquals(0, failed.exit);
	}

	@Test
	public void gbuildWritesTheGraphBinaryWithTheProgressBar() throws Exception {
		Acuityc run = Acuityc.run(dir, true, "-data", "ws", "-gbuild", "p");
		assertEquals(run.output, 0, run.exit);
		assertTrue(run.output, run.output.contains("Progress:==========> 100%"));
		byte[] binary = Files.readAllBytes(new File(dir, "ws/p/p.nb").toPath());
		assertEquals("NBG1", new String(binary, 0, 4));
		// 4 bytes of "NBG1", a 4-byte length, a 1-byte flag and the 8 model bytes make 17; a
		// quantized project would add two 8-byte range values.
		assertEquals(4 + 4 + 1 + 8, binary.length);
	}
}
