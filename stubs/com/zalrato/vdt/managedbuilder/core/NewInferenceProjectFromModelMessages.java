/*
 * Stand-in for the maker's model-project wizard texts: the one that the command processor names.
 */
package com.zalrato.vdt.managedbuilder.core;

public class NewInferenceProjectFromModelMessages {
	public static String unknown_argument = "Unknown argument: ";
}
