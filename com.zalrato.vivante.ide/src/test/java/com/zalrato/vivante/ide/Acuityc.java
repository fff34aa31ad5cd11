package com.zalrato.vivante.ide;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the built acuityc start script as a user does, from a working directory, and keeps what it printed. */
final class Acuityc {
	static final File SCRIPT = new File("../acuityc").getAbsoluteFile();

	final int exit;
	final String output;

	private Acuityc(int exit, String output) {
		this.exit = exit;
		this.output = output;
	}

	/** nn sets VIVANTE_OVX_NN_ENABLE=true; stdout and stderr are read together. */
	static Acuityc run(File directory, boolean nn, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(SCRIPT.getPath()));
		command.addAll(Arrays.asList(args));
		return exec(directory, nn, command);
	}

	/** Runs any command the same way. */
	static Acuityc exec(File directory, boolean nn, List<String> command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command).directory(directory).redirectErrorStream(true);
		builder.environment().remove("VIVANTE_OVX_NN_ENABLE");
		if (nn)
			builder.environment().put("VIVANTE_OVX_NN_ENABLE", "true");
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes());
		assertTrue("acuityc ended", process.waitFor(120, TimeUnit.SECONDS));
		return new Acuityc(process.exitValue(), output);
	}
}
