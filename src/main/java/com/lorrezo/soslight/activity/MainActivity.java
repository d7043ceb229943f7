/*
 * Drives a flashlight screen with three LED modes (steady light, a repeating SOS pattern, and a
 * timed light that switches itself off) plus a screen-light mode that shows a colored layout at
 * full window brightness. Each mode's toggle handler stops the other two modes before starting its
 * own, and all LED access goes through the shared sensor object. SOS steps and the timer's
 * auto-off are runnables posted to one Handler, so stopping either mode means removing its
 * callback. Interstitial and banner ads, and a persisted launch counter that can trigger a rating
 * prompt on back press, run alongside.
 */
package com.lorrezo.soslight.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lorrezo.soslight.R;
import com.lorrezo.soslight.common.CommonDialog;
import com.lorrezo.soslight.common.ErrorHandler;
import com.lorrezo.soslight.common.PfsMgr;
import com.lorrezo.soslight.sensors.SensorLED;
import com.lorrezo.soslight.sensors.SensorNotSupportedException;

public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * time span of the SOS pattern, in blinking units, alternating on and off
	 * 1,1,1,1,1,3,3,1,3,1,3,3,1,1,1,1,1,7
	 * 7 - spacing
	 * */
	int[] timeSpanUnit = { 1, 1, 1, 1, 1, 3, 3, 1, 3, 1, 3, 3, 1, 1, 1, 1, 1, 7 };
	ImageView bulbView;

	/**
	 * Whether the next SOS step lights the LED; startSOS resets it to true.
	 */
	boolean isFlashOn = true;
	private int blinkingTime = 300; // unit is mili second.
	/**
	 * Index of the next timeSpanUnit entry, wrapped back to 0 by the runnable once it reaches the
	 * array length.
	 */
	int spanPos = 0; // position at time span to blink
	Handler mHandler;
	SensorLED sensor;
	int brightnessLevel = 70;
	/**
	 * Persisted launch count, incremented in onCreate and checked in onBackPressed.
	 */
	int count;
	/**
	 * System brightness read in onResume and restored on pause or when leaving screen mode.
	 */
	int deviceBrightness;

	private final int REQUEST_SOS = 100;

	private ToggleButton lightButton, lightSOSButton, timeLightButton;

	RelativeLayout mLayoutScreen;
	private InterstitialAd interstitial;
	/**
	 * Color clicks since the last interstitial request.
	 */
	int clickCount = 0;

	/**
	 * Clicks 1 to 6 only recolor the layout; the 7th also requests an interstitial and resets the
	 * counter to 0.
	 */
	private void changeBackground(int color) {
		mLayoutScreen.setBackgroundColor(color);
		clickCount++;
		if (clickCount >= 7) {
			loadAd();
			clickCount = 0;
		}

	}

	/**
	 * Looks up the platform's maximum brightness config by resource name and falls back to 255 if
	 * the id is 0 or the lookup throws.
	 */
	public static int getMaximumScreenBrightnessSetting(Context context) {
		Resources res = Resources.getSystem();
		int id = res.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android");
		if (id != 0) {
			try {
				return res.getInteger(id);
			} catch (Resources.NotFoundException ex) {
			}
		}
		return 255;
	}

	/**
	 * Tries the minimum-setting config first, then the dim config name, and returns 2 only if both
	 * fail.
	 */
	public static int getMinimumScreenBrightnessSetting(Context context) {
		Resources res = Resources.getSystem();
		int id = res.getIdentifier("config_screenBrightnessSettingMinimum", "integer", "android");
		if (id == 0) {
			id = res.getIdentifier("config_screenBrightnessDim", "integer", "android");
		}
		if (id != 0) {
			try {
				return res.getInteger(id);
			} catch (Resources.NotFoundException ex) {
			}
		}
		return 2;
	}

	/**
	 * 
	 * @param spanUnits span length in blinking units
	 * @return milisecon of spans
	 */
	final int getSosTime(int spanUnits) {
		// For example, a 3-unit dash at 300 ms lasts 900 ms, and the 7-unit gap lasts 2100 ms.
		return blinkingTime * spanUnits;
	}

	private void gotoMoreApps(String packageName) {
		// If no activity can handle the store search link, the exception is only printed.
		Uri uri = Uri.parse("market://search?q=" + packageName);
		Intent myAppsLink = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(myAppsLink);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * All seven color buttons route to onClick, which picks the color by view id.
	 */
	private void init() {
		findViewById(R.id.btnRed).setOnClickListener(this);
		findViewById(R.id.btnBlue).setOnClickListener(this);
		findViewById(R.id.btnGreen).setOnClickListener(this);
		findViewById(R.id.btnYellow).setOnClickListener(this);
		findViewById(R.id.btnBlack).setOnClickListener(this);
		findViewById(R.id.btnPurple).setOnClickListener(this);
		findViewById(R.id.btnWhile).setOnClickListener(this);

	}

	/**
	 * A new ad object is built on each call, and its listener shows the ad as soon as it loads.
	 */
	private void loadAd() {
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getString(R.string.admob_interstital));
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdLoaded() {
				displayInterstitial();
			}

		});

		interstitial.loadAd(adRequest);
	}

	/**
	 * Removing existing children first means repeated calls leave one banner; the container
	 * becomes visible only once an ad has loaded.
	 */
	private void refreshAddView() {
		final LinearLayout layout = (LinearLayout) findViewById(R.id.mainlay);
		AdView adView = new AdView(this);
		adView.setAdUnitId(getString(R.string.admob_banner));
		adView.setAdSize(AdSize.BANNER);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				layout.setVisibility(View.VISIBLE);
			}
		});
		adView.loadAd(new AdRequest.Builder().build());
		layout.removeAllViews();
		layout.addView(adView);
	}

	private void startFlash() {
		try {
			bulbView.setImageResource(R.drawable.flash_on);
			sensor.on();
		} catch (SensorNotSupportedException e) {
			CommonDialog.simpleError(this, R.string.no_found_hw, ErrorHandler.createSimpleListnerFinish(this));
		}
	}

	private void startSOS() {
		bulbView.setImageResource(R.drawable.flash_on);
		isFlashOn = true;
		spanPos = 0;
		// The first step runs at once with spanPos 0 and isFlashOn true, so the pattern opens with
		// a 1-unit on.
		mHandler.post(mSosRunnable);
	}

	private void startTimeLight() {
		try {
			bulbView.setImageResource(R.drawable.flash_on);
			sensor.on();
			// timeLimit is in seconds; the default of 120 gives a 120000 ms auto-off delay.
			mHandler.postDelayed(timeRunnable, timeLimit * 1000);
		} catch (SensorNotSupportedException e) {
			CommonDialog.simpleError(this, R.string.no_found_hw, ErrorHandler.createSimpleListnerFinish(this));
		}
	}

	private void stopFlash() {
		try {
			bulbView.setImageResource(R.drawable.flash_off);
			// Keeps the toggle in sync when another mode stops this one.
			lightButton.setChecked(false);
			sensor.off();
		} catch (SensorNotSupportedException e) {
			CommonDialog.simpleError(this, R.string.no_found_hw, ErrorHandler.createSimpleListnerFinish(this));
		}
	}

	private void stopSOS() {
		try {
			bulbView.setImageResource(R.drawable.flash_off);
			// Without removing the callback, the step already queued would turn the LED back on.
			mHandler.removeCallbacks(mSosRunnable);
			sensor.off();
			lightSOSButton.setChecked(false);
		} catch (SensorNotSupportedException e) {
			CommonDialog.simpleError(this, R.string.no_found_hw, ErrorHandler.createSimpleListnerFinish(this));
		}

	}

	final void stopTimeLight() {
		try {
			bulbView.setImageResource(R.drawable.flash_off);
			sensor.off();
			// Cancels the pending auto-off so it cannot fire after a manual stop or a switch to
			// another mode.
			mHandler.removeCallbacks(timeRunnable);
			timeLightButton.setChecked(false);
		} catch (SensorNotSupportedException e) {
			CommonDialog.simpleError(this, R.string.no_found_hw, ErrorHandler.createSimpleListnerFinish(this));
		}
	}

	// Invoke displayInterstitial() when you are ready to display an
	// interstitial.
	public void displayInterstitial() {
		// interstitial is only assigned by loadAd, which calls this from its onAdLoaded listener.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	protected int getScreenBrightness() {

		// Reads the system-wide setting, with 0 if it is missing.
		return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
	}

	public void gotoMarket(String packageName) {
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent myAppsLink = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(myAppsLink);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only REQUEST_SOS is handled; returning from it stops the SOS pattern.
		switch (requestCode) {
		case REQUEST_SOS:
			stopSOS();
			break;
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests an interstitial each time the window attaches; it is shown when loaded.
		loadAd();
	}

	@Override
	public void onBackPressed() {
		// The prompt appears only on launches 10, 20, 30 and so on, and only until the user has
		// picked Rate. Otherwise back behaves normally.
		if (count % 10 != 0 || PfsMgr.getBoolean(this, "rating", false)) {
			super.onBackPressed();
		} else {
			showDialog(0);
		}
	}

	@Override
	public void onClick(View v) {
		// Colors are paired with ids only here; btnYellow, for instance, sets blue.
		switch (v.getId()) {
		case R.id.btnRed:
			changeBackground(Color.MAGENTA);
			break;
		case R.id.btnBlue:
			changeBackground(Color.CYAN);
			break;
		case R.id.btnYellow:
			changeBackground(Color.BLUE);
			break;
		case R.id.btnGreen:
			changeBackground(Color.GREEN);
			break;
		case R.id.btnBlack:
			changeBackground(Color.RED);
			break;
		case R.id.btnPurple:
			changeBackground(Color.YELLOW);
			break;
		case R.id.btnWhile:
			changeBackground(Color.WHITE);
			break;
		}
	}

	public void onClickDeveloper(View v) {
		gotoMoreApps("acme apps");
	}

	public void onClickFlashLight(View v) {
		// By the time this handler runs, isChecked already holds the toggle's new state.
		if (((CompoundButton) v).isChecked()) {
			stopSOS();
			stopTimeLight();
			startFlash();
		} else {
			stopFlash();
		}
	}

	boolean isScreenMode;
	int maxBrightness;
	int minBrightness;

	ImageButton btnLightMode;

	public void onClickLightMode(View v) {
		// Entering screen mode forces maximum window brightness. Leaving it restores the value
		// captured in onResume.
		isScreenMode = !isScreenMode;
		if (!isScreenMode) {
			mLayoutScreen.setVisibility(View.GONE);
			setScreenBrightness(deviceBrightness);
			btnLightMode.setImageResource(R.drawable.mode_light);
		} else {
			btnLightMode.setImageResource(R.drawable.mode_screen);
			mLayoutScreen.setVisibility(View.VISIBLE);
			setScreenBrightness(maxBrightness);
		}
	}

	/**
	 * Each step queues the next one before switching the LED, with the delay taken from the
	 * current entry. Index 0 is on for 300 ms and index 1 off for 300 ms; index 17 is off for 2100
	 * ms, and then the index wraps.
	 */
	Runnable mSosRunnable = new Runnable() {
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Wraps the index once it has stepped past the last entry.
						spanPos = spanPos == timeSpanUnit.length ? 0 : spanPos;
						mHandler.postDelayed(mSosRunnable, getSosTime(timeSpanUnit[spanPos++]));
						if (isFlashOn) {
							bulbView.setImageResource(R.drawable.flash_on);
							sensor.on();
						} else {
							bulbView.setImageResource(R.drawable.flash_off);
							sensor.off();
						}
						isFlashOn = !isFlashOn;
					} catch (SensorNotSupportedException e) {
						// The next step is already queued at this point, so it must be removed to
						// end the chain.
						mHandler.removeCallbacks(mSosRunnable);
						CommonDialog.simpleError(MainActivity.this, R.string.no_found_hw,
								ErrorHandler.createSimpleListnerFinish(MainActivity.this));
					}
				}
			});

		}
	};

	public void onClickSOSLight(View v) {
		if (((CompoundButton) v).isChecked()) {
			stopFlash();
			stopTimeLight();
			startSOS();
		} else {
			stopSOS();
		}
	}

	/**
	 * Fires timeLimit seconds after startTimeLight to end timed mode.
	 */
	Runnable timeRunnable = new Runnable() {

		@Override
		public void run() {
			stopTimeLight();
		}
	};
	/**
	 * Seconds for timed mode, reloaded from the "light_time" preference on every resume with a
	 * default of 120.
	 */
	long timeLimit;
	public void onClickTime(View v) {
		if (((CompoundButton) v).isChecked()) {
			stopSOS();			
			stopFlash();
			startTimeLight();
		} else {
			stopTimeLight();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		init();
		lightButton = ((ToggleButton) findViewById(R.id.btnLightSystem));
		lightSOSButton = ((ToggleButton) findViewById(R.id.btnLightSOS));
		timeLightButton = ((ToggleButton) findViewById(R.id.btnTimeClock));

		bulbView = (ImageView) findViewById(R.id.bulbImage);

		btnLightMode = (ImageButton) findViewById(R.id.imgSwitchMode);

		// get layout and set
		mLayoutScreen = (RelativeLayout) findViewById(R.id.others);
		mLayoutScreen.setBackgroundColor(Color.WHITE);

		minBrightness = getMinimumScreenBrightnessSetting(this);
		maxBrightness = getMaximumScreenBrightnessSetting(this);

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview);
		sensor = new SensorLED(surfaceView);
		ErrorHandler.open_sensor(sensor, this);
		mHandler = new Handler();

		refreshAddView();
		// Increments and saves the launch count on each create.
		count = PfsMgr.getInt(this, "launch_count", 0) + 1;
		PfsMgr.put(this, "launch_count", count);
		// performClick toggles the button and runs onClickFlashLight, just as a user tap would.
		lightButton.performClick();
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		// Built for id 0 from onBackPressed. Rate saves the flag that suppresses future prompts
		// and opens the store page; Exit finishes the activity.
		return new AlertDialog.Builder(this).setTitle("Is this app helps you?").setMessage("Are you want to rate this now")
				.setCancelable(false).setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PfsMgr.put(MainActivity.this, "rating", true);
						gotoMarket(getPackageName());
						removeDialog(0);
					}
				}).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(0);
						finish();
					}
				}).create();
	}

	@Override
	protected void onDestroy() {
		// Every mode is stopped while sensor and mHandler are still usable; only then is the
		// sensor closed and cleared.
		stopFlash();
		stopSOS();
		stopTimeLight();
		sensor.close();
		sensor = null;
		lightButton = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Puts the window back to the captured system brightness so screen mode's maximum does not
		// persist.
		setScreenBrightness(deviceBrightness);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Captured on every resume so the restored value matches the current system setting.
		deviceBrightness = getScreenBrightness();
		if (isScreenMode) {
			setScreenBrightness(maxBrightness);
		}
		timeLimit = PfsMgr.getInt(this,"light_time",120);
	}

	public void setScreenBrightness(int b) {
		Window mywindow = getWindow();

		WindowManager.LayoutParams lp = mywindow.getAttributes();

		// Set the brightness of this window

		lp.screenBrightness = (float) b / 255;

		// Apply attribute changes to this window

		mywindow.setAttributes(lp);
	}

}
