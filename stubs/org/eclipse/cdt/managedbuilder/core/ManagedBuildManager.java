/*
 * Stand-in for CDT managed build's ManagedBuildManager, which no registry serves. Projects here hold no
 * managed-build model, so there is no configuration to hand out.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public class ManagedBuildManager {
	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription description) {
		throw new UnsupportedOperationException("CDT managed build is not part of this runtime");
	}
}
