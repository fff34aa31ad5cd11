/*
 * Stand-in for the maker's text progress monitor: prints the bar "Progress:====> 40%" on stdout, the percentage
 * going from the range's minimum to its maximum as the work is done.
 */
package com.zalrato.vdt.core;

import org.eclipse.core.runtime.IProgressMonitor;

public class HeadlessProfileProcessMonitor implements IProgressMonitor {
	private final double minimum;
	private final double maximum;
	private double totalWork;
	private final String label;
	private final boolean showTotalBar;
	private final boolean overwrite;
	private double worked = 0;
	private int shown = -1;
	private boolean canceled = false;

	/** Redraws the bar in place on one line. */
	public HeadlessProfileProcessMonitor(double minimum, double maximum, long totalWork, String label, boolean showTotalBar) {
		this(minimum, maximum, totalWork, label, showTotalBar, true);
	}

	/**
	 * totalWork holds until beginTask gives another; showTotalBar completes the bar when the work is done;
	 * overwrite false prints every bar as a line of its own, for a parent process that reads lines.
	 */
	public HeadlessProfileProcessMonitor(double minimum, double maximum, long totalWork, String label, boolean showTotalBar, boolean overwrite) {
		this.minimum = minimum;
		this.maximum = maximum;
		this.totalWork = totalWork;
		this.label = label;
		this.showTotalBar = showTotalBar;
		this.overwrite = overwrite;
	}

	/** The bar for a percentage: one '=' for each ten percent. */
	public static String progressLine(String label, int percent) {
		return label + "=".repeat(percent / 10) + "> " + percent + "%";
	}

	private void show(double value) {
		int percent = (int) Math.min(value, maximum);
		if (percent <= shown)
			return;
		shown = percent;
		if (overwrite) {
			System.out.print("\r" + progressLine(label, percent));
			System.out.flush();
		} else {
			System.out.println(progressLine(label, percent));
		}
	}

	@Override
	public void beginTask(String name, int totalWork) {
		if (totalWork > 0)
			this.totalWork = totalWork;
		show(minimum);
	}

	@Override
	public void internalWorked(double work) {
		worked += work;
		show(minimum + (maximum - minimum) * worked / totalWork);
	}

	@Override
	public void worked(int work) {
		internalWorked(work);
	}

	@Override
	public void done() {
		if (showTotalBar)
			show(maximum);
		endBar();
	}

	/** Ends the line of a bar drawn in place; nothing is shown after. */
	private void endBar() {
		if (overwrite && shown >= 0 && shown < Integer.MAX_VALUE)
			System.out.println();
		shown = Integer.MAX_VALUE;
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void setCanceled(boolean value) {
		canceled = value;
		if (value)
			endBar();
	}

	@Override
	public void setTaskName(String name) {
	}

	@Override
	public void subTask(String name) {
	}
}
