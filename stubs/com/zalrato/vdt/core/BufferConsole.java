/*
 * Stand-in for the maker's buffered console: a CDT console that keeps what is written to it in memory, for the
 * command processor to read and print when a job ends.
 */
package com.zalrato.vdt.core;

import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.core.resources.IProject;

public class BufferConsole implements IConsole {
	private final ConsoleOutputStream output = new ConsoleOutputStream();
	private final ConsoleOutputStream error;

	/** With separateErrors false, errors go into the output buffer. */
	public BufferConsole(boolean separateErrors) {
		error = separateErrors ? new ConsoleOutputStream() : output;
	}

	@Override
	public void start(IProject project) {
	}

	@Override
	public ConsoleOutputStream getOutputStream() {
		return output;
	}

	@Override
	public ConsoleOutputStream getInfoStream() {
		return output;
	}

	@Override
	public ConsoleOutputStream getErrorStream() {
		return error;
	}
}
