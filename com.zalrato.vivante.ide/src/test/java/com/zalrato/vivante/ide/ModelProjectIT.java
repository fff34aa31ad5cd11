/*
 * Creates model projects with -mbuild in a temporary workspace, with the NN variable always set,
 * and checks the generated files, the range file and the programs the builds write. Before each
 * test a 64-byte model named My-net.pb and a 16-byte input are written into the working directory.
 * The expected names follow from the model name: the hyphen becomes an underscore and the
 * extension is dropped, giving My_net.c and My_net.data, and the range file is the lower-case
 * my_net.vqt. Each test starts from an empty workspace, so every test can reuse the project name p
 * or q.
 */
package com.zalrato.vivante.ide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 4 to 8: the four mbuild flows and the builds, on a model file and an input file of the test's own. */
public class ModelProjectIT {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The temporary root, used as the working directory of every run, so the relative paths
	 * My-net.pb, in.bin, out and ws resolve inside it.
	 */
	private File dir;
	/**
	 * Kept as a field so the copied weights file can be compared to it byte for byte.
	 */
	private final byte[] model = new byte[64];

	@Before
	public void writeModelAndInput() throws Exception {
		dir = folder.getRoot();
		// The cast keeps the low eight bits, so the bytes take both signs; for example i = 4 gives
		// 148, stored as -108.
		for (int i = 0; i < model.length; i++)
			model[i] = (byte) (i * 37);
		Files.write(new File(dir, "My-net.pb").toPath(), model);
		// Java bytes are signed, so 130 to 160 need casts; 130 is stored as -126.
		Files.write(new File(dir, "in.bin").toPath(), new byte[] { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, (byte) 130, (byte) 140, (byte) 150, (byte) 160 });
	}

	/**
	 * -mbuild, -build and -cleanBuild are only accepted with the variable set, so every run in
	 * this class sets it.
	 */
	private Acuityc acuityc(String... args) throws Exception {
		return Acuityc.run(dir, true, args);
	}

	private String source(String project) throws Exception {
		return Files.readString(new File(dir, "ws/" + project + "/src/My_net.c").toPath());
	}

	@Test
	public void mbuildCreatesTheModelProject() throws Exception {
		Acuityc run = acuityc("-data", "ws", "-mbuild", "p", "-model", "My-net.pb");
		assertEquals(run.output, 0, run.exit);
		assertTrue(run.output, run.output.contains("Model project p created"));
		// The src folder holds the model file unchanged, under the derived name My_net.data.
		assertArrayEquals(model, Files.readAllBytes(new File(dir, "ws/p/src/My_net.data").toPath()));
		assertTrue(source("p").contains("#define PREQUANT 0"));
	}

	@Test
	public void prequantCreatesAPreQuantizationProject() throws Exception {
		Acuityc run = acuityc("-data", "ws", "-mbuild", "p", "-model", "My-net.pb", "-prequant");
		assertEquals(run.output, 0, run.exit);
		assertTrue(source("p").contains("#define PREQUANT 1"));
	}

	@Test
	public void genQuantDataWritesTheRangeAndDeletesTheProject() throws Exception {
		// The output directory is made before the run; the -quant test below does not make it and
		// still expects the range file there.
		assertTrue(new File(dir, "out").mkdir());
		Acuityc run = acuityc("-data", "ws", "-mbuild", "p", "-model", "My-net.pb", "-genQuantData", "in.bin", "out", "-build", "p/Debug");
		assertEquals(run.output, 0, run.exit);
		assertTrue(run.output, run.output.contains("input file"));
		assertTrue(run.output, run.output.contains("Building p/Debug"));
		// The range file must be exactly two lines, min= and max=, each followed by a value
		// without spaces.
		assertTrue(Files.readString(new File(dir, "out/my_net.vqt").toPath()).matches("min=\\S+\nmax=\\S+\n"));
		// Once the range is written the project is gone again.
		assertFalse(new File(dir, "ws/p").exists());
	}

	@Test
	public void quantCreatesTheProjectQuantizedByAChildRun() throws Exception {
		Acuityc run = acuityc("-data", "ws", "-mbuild", "q", "-model", "My-net.pb", "-quant", "in.bin", "out");
		assertEquals(run.output, 0, run.exit);
		// These lines come from the child run and must reach this run's output.
		assertTrue(run.output, run.output.contains("total time:"));
		assertTrue(run.output, run.output.contains("Progress:==========> 100%"));
		assertTrue(new File(dir, "out/my_net.vqt").isFile());
		assertTrue(source("q").contains("#define QUANTIZED 1"));

		// No configuration is named, yet the program is expected under Release in the next line.
		acuityc("-data", "ws", "-build", "q");
		Acuityc quantized = Acuityc.exec(dir, false, List.of("ws/q/Release/q", "ws/q/src/My_net.data", "in.bin"));
		// The quantized program prints whole numbers of one to three digits; (?s) lets the final
		// .* cover the lines after the output line.
		assertTrue(quantized.output, quantized.output.matches("(?s)input file in.bin\noutput:( \\d{1,3})+\n.*"));
	}

	@Test
	public void buildAndCleanBuildWriteTheProgram() throws Exception {
		acuityc("-data", "ws", "-mbuild", "p", "-model", "My-net.pb");
		Acuityc build = acuityc("-data", "ws", "-build", "p/Release");
		assertEquals(build.output, 0, build.exit);
		File program = new File(dir, "ws/p/Release/p");
		assertTrue(build.output, program.canExecute());

		// A file the build did not make; -cleanBuild must delete it and still leave the program in
		// place.
		File stale = new File(dir, "ws/p/Release/stale.o");
		assertTrue(stale.createNewFile());
		Acuityc clean = acuityc("-data", "ws", "-cleanBuild", "p/Release");
		assertEquals(clean.output, 0, clean.exit);
		assertTrue(program.canExecute());
		assertFalse(stale.exists());
	}

	@Test
	public void theFlowsStopOnABadModelOrFlag() throws Exception {
		Acuityc missing = acuityc("-data", "ws", "-mbuild", "p", "-model", "none.pb");
		assertNotEquals(0, missing.exit);
		assertTrue(missing.output, missing.output.contains("Error: can't read the model file none.pb"));
		// A refused model leaves no project behind.
		assertFalse(new File(dir, "ws/p").exists());

		// In the child run of -quant, so no range file is written and no project is made.
		Acuityc quant = acuityc("-data", "ws", "-mbuild", "q", "-model", "none.pb", "-quant", "in.bin", "out");
		assertNotEquals(0, quant.exit);
		assertTrue(quant.output, quant.output.contains("Error: can't read the model file none.pb"));
		assertFalse(new File(dir, "ws/q").exists());

		// A model file named only ".pb" leaves an empty name once the extension is dropped; the
		// expected text is matched exactly as printed.
		Acuityc unnamed = acuityc("-data", "ws", "-mbuild", "q", "-model", ".pb", "-quant", "in.bin", "out");
		assertTrue(unnamed.output, unnamed.output.contains("Error: Invaid model file."));

		Acuityc flag = acuityc("-data", "ws", "-mbuild", "p", "-model", "My-net.pb", "-genQuantData", "in.bin", "out", "-bogus");
		assertTrue(flag.output, flag.output.contains("Error: Unknown argument: -bogus"));
		assertNotEquals(0, flag.exit);
		// The unknown flag stops the flow before any range file is written.
		assertFalse(new File(dir, "out/my_net.vqt").exists());
	}
}
