package com.lorrezo.soslight.sensors;

import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class SensorLED implements SurfaceHolder.Callback, SensorInterface {
	Handler handler_;	// Timer class is not UI thread

	/**
	 * Camera.
	 */
	private Camera mCamera;

	private Timer mTimer;
    
	/**
	 * Constructor.
	 * 
	 * @param sv
	 *            SurfaceView
	 */
	public SensorLED(SurfaceView sv) {
		// Get the holder.
		SurfaceHolder surfaceHolder = sv.getHolder();

		// SurfaceView setup.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Add callbacks for Surface event.
		surfaceHolder.addCallback(this);
	}

	private void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * Failures are ignored, so off() and close() never throw from here.
	 */
	final void off_(){
		
		if(mCamera!=null){
			try{
				Camera.Parameters params = mCamera.getParameters();
				
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(params);
			}catch(RuntimeException e){};	
		}		
	}
	
	/**
	 * Tries torch, then flash-on. Throws only if both fail. params is reused, so the retry changes
	 * only the flash mode.
	 */
	final void on_(){
		
		if(mCamera!=null){
			// try torch mode first, fall back to flash on
			Camera.Parameters params = mCamera.getParameters();
			try{
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(params);
				mCamera.startPreview();					
			}catch(RuntimeException e){
				try{
					params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					mCamera.setParameters(params);
					mCamera.startPreview();					
				}catch(RuntimeException e2){
					throw new SensorNotSupportedException();
				}
			}			
		}			
	}
	
	private void startTimer(final long intval) {
		
		mTimer = new Timer();
		// Taken once, so a tick still running when close() nulls handler_ posts here instead.
		final Handler handler = handler_;
		// run this task every intval ms
		mTimer.scheduleAtFixedRate(new TimerTask() {
			
			// Starts false, so the first tick turns the LED off. Ticks then alternate, and one
			// on/off cycle takes two intervals.
			boolean toggle;
			
			@Override
			public void run() {
				// mTimer thread is not android original thread, so use handler for run UI.
				handler.post(new Runnable(){
					@Override
					public void run() {
						if (toggle) {
							on_();
						} else {
							off_();
						}

						toggle = !toggle;
					}					
				});
			}
		}, intval, intval);
	}

	/**
	 * blink LED.
	 */
	public void blink(double freq) {

		if (mCamera != null) {		
			// stop the timer
			cancelTimer();

			// confirm interval
			long interval = (long)(1000 / freq);

			// start timer
			startTimer(interval);
		}
	}
	
	@Override
	public void close(){
		
		Log.d("LED", "Camera close");
		// turn off led
		off();
		releaseCamera();
		// off() already cancelled the timer; open() makes a new handler.
		handler_=null;
	}
	
	/**
	 * Stops the timer and frees the camera, then drops the references.
	 */
	public void destory(){
		cancelTimer();
		releaseCamera();
		mCamera=null;
		mTimer=null;
		handler_=null;		
	}

	/**
	 * turn off LED.
	 */
	public void off() {
		if (mCamera != null) {			
			// stop timer
			cancelTimer();

			off_();
		}
	}

	/**
	 * turn on LED.
	 */
	public void on() {
		if (mCamera != null) {			
			// stop timer
			cancelTimer();
			
			on_();
		}
	}
	
	/**
	 * open Camera device
	 * @throws SensorNotSupportedException 
	 */
	@Override
	public void open() {
		
		Log.d("LED", "Camera open");
		
		// Handler binds to the calling thread's looper, so timer ticks run on the thread that
		// called open().
		if (handler_==null){
			handler_ = new Handler();
		}
		
		try{
			Log.d("LED", "initializing camera");
			mCamera = Camera.open();
			if(mCamera==null){
				Log.d("LED", "no Camera");
				throw new SensorNotSupportedException();
			}
			
			Camera.Parameters params = mCamera.getParameters();
			List<String> flashModes = params.getSupportedFlashModes();
			if(flashModes==null){
				throw new SensorNotSupportedException();
			}

			boolean flash_capable=false;
			boolean flash_on_off=false;
		
			for(String mode: flashModes){
				if(mode.equals(Camera.Parameters.FLASH_MODE_OFF)){
					flash_on_off=true;
				}
			    
				if(mode.equals(Camera.Parameters.FLASH_MODE_ON) ||
				   mode.equals(Camera.Parameters.FLASH_MODE_TORCH)
				  ){
					flash_capable=true;
				}
			}
			
			// on_() needs on or torch, and off_() needs off.
			if( (flash_capable==false) || (flash_on_off==false)){
				throw new SensorNotSupportedException();
			}
		}catch(Exception e){
			releaseCamera();
			Log.d("LED", "LED Initialize Failed.");
			throw new SensorNotSupportedException();
		}
	}
	
	public void releaseCamera() {
		if (mCamera != null) {
			// stop preview
			mCamera.stopPreview();

			// free the camera
			mCamera.release();
			Log.d("LED", "Camera Release");
		}

		mCamera = null;
	}

	@Override
	public void surfaceChanged(
								SurfaceHolder holder, 
								int format, 
								int width, 
								int height) {
		// Errors are swallowed, including a null camera after close().
		try {
			mCamera.stopPreview();
			mCamera.startPreview();
		} catch (Exception e) {
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();				
			}
		} catch (IOException e) {
			// After this, mCamera is null and on(), off() and blink() do nothing.
			if (mCamera != null) {
				mCamera.release();
			}
			mCamera = null;
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Not use this call back event.
	}

}
