/*
 * Runs once at workbench startup to check out the IDE license feature and reduce the outcome to
 * one code: -1 for a failed checkout, otherwise the remaining time reported by the license
 * manager. A failure shows a blocking dialog that can open the install dialog, then either reruns
 * the check or exits the process. A near expiry shows a warning. Stop checks the feature back in.
 */
package com.zalrato.vivante.ide;

import com.zalrato.vdt.base.LicenseManager;
import com.zalrato.vdt.internal.ui.InstallLicenseDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * This class is used to check the VIP Acuity License when the Vivante IDE 
 * is started.
 */
public class UILicenseChecker implements IStartup {
	private LicenseManager lm = null;
	/**
	 * Threshold in hours, since the time is divided by 24 to get days: 14 * 24 = 336.
	 */
	private int warningHours = 14 * 24; // Warn 14 days before license expiration.
	
	public UILicenseChecker() {
		lm = LicenseManager.getInstance();
	}
	
	@Override
	public void earlyStartup() {
		int info;
		String strInfo;
		
		info = lm.checkOutLicense(LicenseManager.VLMFeature.VIVANTEIDE.getFeature());
		// Any nonzero checkout result becomes -1, so the later branches only see -1, -2 or a time.
		if (info != 0) {
			info = -1;
		} else {
			info = lm.getExpireTime(LicenseManager.VLMFeature.VIVANTEIDE.getFeature());
		}
	
		if (info == -2) {
			strInfo = "";
		} else if (info == -1) {
			strInfo = lm.getLicCheckMessage() + "!\n\n" +
			          "If there is no license, please check your Ethernet Host ID and Host Name by running " +
			          "\"lmxendutil -hostid\", and submit a license application with these info from" +
			          " URL https://vendor.example/en/VIPAcuityIDELicenseRequest.\n" +
			          "If there is already a license, please install it.";
		} else if (info >= 0 && info < warningHours) {
			// Integer division rounds down: 100 hours left gives 4 days.
			strInfo = "The license will be expired in " + (info / 24) + " days. Please resume the license in time.";
		} else {
			strInfo = "";
		}
		
		// Copied into a final local so the anonymous Runnables can read it.
		final String message = strInfo;
		
		Display display = Display.getDefault();
		
		if (info == -2) {
			// skip
		} else if (info == -1) {
			if (display != null && !display.isDisposed()) {
				// syncExec blocks this startup thread until the dialog, and any install dialog it
				// opens, is closed on the UI thread.
				display.syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog dialog = new MessageDialog(
							getShell(),
							"License Info", null,
							message,
							MessageDialog.WARNING,
							new String[] { "Install License", "Exit" }, 0);
						dialog.setBlockOnOpen(true);
						dialog.open();
						if (dialog.getReturnCode() == 0) {
							new InstallLicenseDialog(getShell()).open();
						}
					}
				});
			} else {
				System.err.println(message);
			}
			
			// If the singleton now differs from the held manager, the old one is freed and the
			// whole check reruns recursively; otherwise the process exits with status 0.
			if (lm != LicenseManager.getInstance()) {
				lm.free();
				lm = LicenseManager.getInstance();
				earlyStartup(); // Start again.
			} else {
				Runtime.getRuntime().exit(0);
			}
		} else if (info >= 0 && info < warningHours) {
			if (display != null && !display.isDisposed()) {
				display.syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog dialog = new MessageDialog(
							getShell(),
							"License Info", null,
							message,
							MessageDialog.WARNING,
							new String[] { IDialogConstants.OK_LABEL }, 0);
						dialog.setBlockOnOpen(true);
						dialog.open();
					}
				});
			}
		} else {
			// Reached for a time at or past the threshold, or any other code, so it prints the
			// empty message.
			System.out.println(message);
		}
		
	}
	
    private static Shell getShell() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null){
			return window.getShell();
		}
		// With no active window, falls back to the first open workbench window.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
	}
    
    public void stop() {
    	lm.checkInLicense(LicenseManager.VLMFeature.VIVANTEIDE.getFeature());
    }
}
