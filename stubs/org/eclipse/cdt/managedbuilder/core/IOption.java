/*
 * Stand-in for CDT managed build's IOption, which no registry serves: only the member that the command
 * processor's build-settings code calls.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {
	void setValue(String value) throws BuildException;
}
