/*
 * Wraps a non-cancelable Dialog that uses the ProgressDialog style and the dialog_loading layout.
 * It is built once in the constructor, so show and dismiss act on the same dialog.
 */
package com.evvinia.unifypay.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.evvinia.unifypay.sdk.R;

public class LoadingDialog {

	private Context context;
	private Dialog dialog;

	public LoadingDialog(Context context){
		this.context = context;
		initDialog();
	}

	private void initDialog(){
		dialog = new Dialog(context, R.style.ProgressDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
		dialog.setContentView(view);
		// The back key cannot close the dialog, so only dismiss() removes it.
		dialog.setCancelable(false);
	}


	public void show(){
		dialog.show();
	}

	public void dismiss(){
		dialog.dismiss();
	}
}
