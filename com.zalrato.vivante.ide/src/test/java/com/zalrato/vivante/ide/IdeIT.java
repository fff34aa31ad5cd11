package com.zalrato.vivante.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 12: the IDE starts under Xvfb, the refused licence check shows its dialog, and Exit ends the process. */
public class IdeIT {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void exitInTheLicenseDialogEndsTheIde() throws Exception {
		String script = "\"$0\" -data ws -application org.eclipse.ui.ide.workbench & ide=$!\n"
				+ "n=0; until xdotool search --name 'License Info'; do n=$((n+1)); [ $n -lt 90 ] || exit 90; sleep 1; done\n"
				// Tab leaves the default button, Install License, for Exit.
				+ "sleep 2; xdotool key Tab space\n"
				+ "wait $ide; echo \"ide exit: $?\"";
		Acuityc run = Acuityc.exec(folder.getRoot(), false,
				List.of("xvfb-run", "-a", "-s", "-screen 0 1280x1024x24", "bash", "-c", script, Acuityc.SCRIPT.getPath()));
		assertEquals(run.output, 0, run.exit);
		assertTrue(run.output, run.output.contains("ide exit: 0"));
	}
}
