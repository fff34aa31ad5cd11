/*
 * Runs the acuityc start script in a fresh temporary folder and checks what it prints and how it
 * exits: the help text with and without VIVANTE_OVX_NN_ENABLE, the argument errors, and the two
 * refusals of the workspace. Each run gets the temporary root as its working directory, so "-data
 * ws" names a folder inside it. Acuityc merges stdout and stderr into one string, so each
 * assertion only searches that string, and the string is also the assertion message, so a failure
 * shows everything the script printed.
 */
package com.zalrato.vivante.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1 and 2: the headless start, its workspace checks, the help and the argument errors. */
public class CommandLineIT {
	/**
	 * A new empty folder for each test keeps the workspace metadata and lock of one test from
	 * reaching the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void helpNamesTheNNCommandsOnlyWithTheVariable() throws Exception {
		// With nn false the variable is removed from the child's environment even when the test
		// runner has it set, so this is always the plain help.
		Acuityc plain = Acuityc.run(folder.getRoot(), false, "-data", "ws", "-help");
		assertEquals(0, plain.exit);
		assertTrue(plain.output, plain.output.contains("Usage: acuityc -data <workspace>"));
		assertTrue(plain.output, plain.output.contains("-vpreport <capture file> <report file>"));
		assertFalse(plain.output, plain.output.contains("-mbuild"));

		// The same call with the variable set to true; each flag in the list must appear, and
		// -vpreport is in both helps.
		Acuityc nn = Acuityc.run(folder.getRoot(), true, "-data", "ws", "-help");
		for (String flag : new String[] { "-mbuild <project>", "-build <project>", "-cleanBuild", "-profile <project>", "-gbuild <project>", "-vlog", "-vpreport" })
			assertTrue(flag, nn.output.contains(flag));
	}

	@Test
	public void argumentErrorsPrintTheErrorTheArgumentsAndTheUsage() throws Exception {
		// Only the workspace is given and no command, which is its own error rather than an
		// invalid argument.
		Acuityc none = Acuityc.run(folder.getRoot(), true, "-data", "ws");
		assertTrue(none.output, none.output.contains("Error: No argument is given."));
		assertTrue(none.output, none.output.contains("Usage:"));

		// The refused flag and the word after it are listed together, separated by ", "; the usage
		// that follows is the NN one because the variable is set.
		Acuityc unknown = Acuityc.run(folder.getRoot(), true, "-data", "ws", "-bogus", "x");
		assertTrue(unknown.output, unknown.output.contains("Error: Invalid argument: -bogus, x"));
		assertTrue(unknown.output, unknown.output.contains("-mbuild <project>"));
		assertNotEquals(0, unknown.exit);

		// Without the variable an NN command is refused like an unknown flag.
		Acuityc disabled = Acuityc.run(folder.getRoot(), false, "-data", "ws", "-mbuild", "p");
		assertTrue(disabled.output, disabled.output.contains("Error: Invalid argument: -mbuild, p"));
		assertTrue(disabled.output, disabled.output.contains("Usage:"));
	}

	@Test
	public void theWorkspaceMustBeGivenAndFree() throws Exception {
		// "@none" is the Eclipse value for running with no workspace; the start must refuse it
		// before the usage is printed, even though -help is given.
		Acuityc none = Acuityc.run(folder.getRoot(), false, "-data", "@none", "-help");
		assertTrue(none.output, none.output.contains("A workspace must be specified"));
		assertFalse(none.output, none.output.contains("Usage:"));

		// ws/.metadata/.lock is where "-data ws" puts the Eclipse workspace lock, so creating it
		// here gives the test a file to hold.
		File lock = new File(folder.newFolder("ws", ".metadata"), ".lock");
		// This process holds an exclusive lock on the file for the whole try block, so the acuityc
		// run inside it finds the workspace taken; closing the resources releases the lock.
		try (RandomAccessFile file = new RandomAccessFile(lock, "rw"); FileLock held = file.getChannel().lock()) {
			Acuityc locked = Acuityc.run(folder.getRoot(), false, "-data", "ws", "-help");
			assertTrue(locked.output, locked.output.contains("The workspace is in use by another process"));
			assertFalse(locked.output, locked.output.contains("Usage:"));
		}
	}
}
