/*
 * Holds the localized command-line texts: errors, usage help and workspace messages. When the
 * class loads, the static block hands the class to NLS.initializeMessages, which looks up the
 * PluginResources properties bundle for the current locale. It then assigns each public static
 * String field the value whose key equals the field name exactly. Callers read the fields
 * directly, so nothing needs to be called first. A field with no matching key is given a
 * placeholder naming the missing key rather than left null.
 */
package com.zalrato.vivante.ide.internal;

import org.eclipse.osgi.util.NLS;

public class CommandProcessorMessages extends NLS {

	/**
	 * Package-qualified base name of the properties file, without locale suffix or extension;
	 * moving or renaming the file requires changing this.
	 */
	private static final String BUNDLE_NAME = "com.zalrato.vivante.ide.internal.PluginResources"; //$NON-NLS-1$

	/**
	 * Private because all state is static and filled by NLS.
	 */
	private CommandProcessorMessages() {
		// Do not instantiate
	}
	
	/**
	 * Each name is also the lookup key, so renaming a field without renaming its key in the
	 * properties file leaves it holding the missing-key placeholder.
	 */
	public static String CommandProcessor_already_exists_in_workspace;
	public static String CommandProcessor_cant_be_found;
	public static String CommandProcessor_CouldntLockWorkspace;
	public static String CommandProcessor_Directory;
	public static String CommandProcessor_Error;
	public static String CommandProcessor_invalid_argument;
	public static String CommandProcessor_is_not_accessible;
	public static String CommandProcessor_is_not_valid_in_workspace;
	public static String CommandProcessor_MustSpecifyWorkspace;
	public static String CommandProcessor_no_arguments;
	public static String CommandProcessor_NoConfigMatched;
	public static String CommandProcessor_NoProjectMatched;
	public static String CommandProcessor_project;
	public static String CommandProcessor_Quote;
	public static String CommandProcessor_RegExSyntaxError;
	public static String CommandProcessor_Skipping;
	public static String CommandProcessor_Skipping2;
	public static String CommandProcessor_unknown_argument;
	public static String CommandProcessor_message_occur_command_exception;
	public static String CommandProcessor_message_command_exception;
	public static String CommandProcessor_URI;
	public static String CommandProcessor_usage;

	/**
	 * The numbered suffixes such as option2 through option7 are separate keys, each needing its
	 * own entry.
	 */
	public static String CommandProcessor_usage_command_mbuild;
	public static String CommandProcessor_usage_command_build;
	public static String CommandProcessor_usage_command_rebuild;
	public static String CommandProcessor_usage_command_profile;
	public static String CommandProcessor_usage_command_graph;
	public static String CommandProcessor_usage_command_vpreport;
	public static String CommandProcessor_usage_command_option;
	public static String CommandProcessor_usage_command_mbuild_option;
	public static String CommandProcessor_usage_command_mbuild_option2;
	public static String CommandProcessor_usage_command_mbuild_option3;
	public static String CommandProcessor_usage_command_mbuild_option4;
	public static String CommandProcessor_usage_command_profile_option;
	public static String CommandProcessor_usage_command_profile_option2;
	public static String CommandProcessor_usage_command_profile_option3;
	public static String CommandProcessor_usage_command_profile_option4;
	public static String CommandProcessor_usage_command_profile_option5;
	public static String CommandProcessor_usage_command_profile_option6;
	public static String CommandProcessor_usage_command_profile_option7;
	public static String CommandProcessor_usage_command_graph_option;
	public static String CommandProcessor_usage_command_graph_option2;
	public static String CommandProcessor_usage_command_vpreport_option;
	public static String CommandProcessor_usage_command_vpreport_option2;
	public static String CommandProcessor_invalid_uri;

	/**
	 * Fields must stay without initializers, since an initializer would be a second assignment
	 * competing with the one made by NLS.
	 */
	public static String CommandProcessor_Workspace;
	public static String CommandProcessor_WorkspaceInUse;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, CommandProcessorMessages.class);
	}

}
