/*
 * Stand-in for the maker's addition to CDT core: the base of the handlers that take each output line of a
 * process, with the monitor that shows its progress and the console that takes its output.
 */
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractProcessHandler {
	protected IProgressMonitor monitor;
	protected IConsole console;

	public AbstractProcessHandler(IProgressMonitor monitor, IConsole console) {
		this.monitor = monitor;
		this.console = console;
	}

	public IProgressMonitor getMonitor() {
		return monitor;
	}

	public IConsole getConsole() {
		return console;
	}

	/** Takes one line of the process's output, from stdout when isStdout is true, else from stderr. */
	public abstract void handleProcessConsole(String line, boolean isStdout);
}
