/*
 * Shows a modal error dialog with a fixed title and one positive button, whose click listener the
 * caller supplies.
 */
package com.lorrezo.soslight.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorrezo.soslight.R;

public class CommonDialog {
	
	public static void simpleError(Activity activity,int r,DialogInterface.OnClickListener listener){

		AlertDialog.Builder dlg_builder = new AlertDialog.Builder(activity);
		dlg_builder.setTitle(R.string.dlg_simple_error_title);
		// r is a string resource id for the message, not literal text.
		dlg_builder.setMessage(r);
		dlg_builder.setPositiveButton(R.string.dlg_simple_error_positive_button, listener);
		dlg_builder.setCancelable(false);  // 戻るボタンが押されても閉じない
		
		// ダイアログを作成して表示する
		AlertDialog alert = dlg_builder.create();
		alert.show();
	}

	
	


}
