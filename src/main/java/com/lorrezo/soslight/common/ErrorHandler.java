/*
 * Opens a sensor and, if it reports being unsupported, shows an error dialog whose button finishes
 * the calling activity.
 */
package com.lorrezo.soslight.common;

import android.app.Activity;
import android.content.DialogInterface;

import com.lorrezo.soslight.R;
import com.lorrezo.soslight.sensors.SensorInterface;
import com.lorrezo.soslight.sensors.SensorNotSupportedException;

public class ErrorHandler {
	
	public static DialogInterface.OnClickListener createSimpleListnerFinish(final Activity activity){
		
		return new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
				
			}
		};

	}

	public static void open_sensor(SensorInterface s_,Activity activity_){
		
		try{
			// Only SensorNotSupportedException is caught here; other runtime exceptions from
			// open() reach the caller.
			s_.open();	
		}catch(SensorNotSupportedException e){
			CommonDialog.simpleError(activity_,R.string.dlg_err_not_support_sensor,createSimpleListnerFinish(activity_));
		}

	}

}
