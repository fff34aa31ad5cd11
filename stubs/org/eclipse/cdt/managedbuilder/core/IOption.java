/*
 * Stand-in for CDT managed build's IOption, which no registry serves: only the members that the command
 * processor's build-settings code calls.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {
	Object getValue();

	void setValue(String value) throws BuildException;
}
