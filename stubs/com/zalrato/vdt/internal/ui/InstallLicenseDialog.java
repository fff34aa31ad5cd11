/*
 * Stand-in for the maker's licence install dialog: takes the path of a licence file and hands the file to the
 * licence manager; an empty path or a missing file is refused in the dialog.
 */
package com.zalrato.vdt.internal.ui;

import com.zalrato.vdt.base.LicenseManager;

import java.io.File;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InstallLicenseDialog extends TitleAreaDialog {
	private Text path;

	public InstallLicenseDialog(Shell parent) {
		super(parent);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		getShell().setText("Install License");
		setTitle("Install License");
		setMessage("Give the path of the license file.");
		Composite row = new Composite(area, SWT.NONE);
		row.setLayout(new GridLayout(2, false));
		row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		new Label(row, SWT.NONE).setText("License file:");
		path = new Text(row, SWT.BORDER);
		path.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return area;
	}

	@Override
	protected void okPressed() {
		String file = path.getText().trim();
		if (file.isEmpty() || !new File(file).isFile()) {
			setErrorMessage(file.isEmpty() ? "Give the path of a license file." : "The file " + file + " does not exist.");
			return;
		}
		LicenseManager.installLicense(file);
		super.okPressed();
	}
}
