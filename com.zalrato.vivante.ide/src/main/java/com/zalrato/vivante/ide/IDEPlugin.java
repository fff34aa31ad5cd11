/*
 * Plug-in activator whose start reads the debug trace option and whose stop checks the license
 * feature back in before the bundle shuts down.
 */
package com.zalrato.vivante.ide;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class IDEPlugin extends AbstractUIPlugin {
	
	/*
	 * Switch debugging on and off. Set from the plug-in's "debug" option on start.
	 */
	public static boolean DEBUG = true;
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Any value other than exactly "true", including an unset option, turns debugging off.
		DEBUG = "true".equals(Platform.getDebugOption("com.zalrato.vivante.ide/debug")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		// Checks in through a fresh checker's license manager, not the startup one.
		new UILicenseChecker().stop();
		super.stop(context);
	}
}
