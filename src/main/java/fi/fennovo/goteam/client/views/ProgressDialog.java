/*
 * Wraps the platform's indeterminate progress dialog in a BaseDialog, with an optional string
 * resource as its message. The dialog cannot be cancelled, and updateTexts re-reads the string so
 * the message follows text updates.
 */
package fi.fennovo.goteam.client.views;

import android.app.Dialog;
import android.os.Bundle;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.dialogs.BaseDialog;

public class ProgressDialog extends BaseDialog {
	
	private int mTitleRes = 0;
	
	/**
	 * Private, so instances are created only through newInstance.
	 */
	private ProgressDialog() { }
	
	public static ProgressDialog newInstance(int titleRes) {
		ProgressDialog dialog=  new ProgressDialog();
		dialog.mTitleRes = titleRes;
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.app.ProgressDialog dialog =  new android.app.ProgressDialog(getActivity());
		dialog.setCancelable(false);
		// A resource id of 0 means the dialog shows no message.
		if(mTitleRes != 0) {
			dialog.setMessage(getString(mTitleRes));
		}
		dialog.setIndeterminate(true);
		return dialog;
	}

	@Override
	public boolean onBackEvent() {
		Log.d("GoTeam", "ProgressDialog back event dismissed");
		return true;
	}
	
	@Override
	public void updateTexts() {
		super.updateTexts();
		if(mTitleRes != 0) {
			((android.app.ProgressDialog)getDialog()).setMessage(getString(mTitleRes));
		}
	}
}
