/*
 * Stand-in for CDT managed build's ITool, which no registry serves: only the member that the command
 * processor's build-settings code calls.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface ITool {
	IOption getOptionBySuperClassId(String id);
}
