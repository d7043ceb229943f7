package com.lorrezo.soslight.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lorrezo.soslight.R;
import com.lorrezo.soslight.common.PfsMgr;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** A camera whose hardware takes only the flash modes in {@code accepted}, as a phone's does. */
	@Implements(Camera.class)
	public static class PickyCamera extends ShadowCamera {
		static List<String> accepted;

		@Implementation
		protected void setParameters(Camera.Parameters params) {
			if (!accepted.contains(params.getFlashMode())) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(params);
		}
	}

	private final Application phone = RuntimeEnvironment.getApplication();
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	private Camera.Parameters flash;
	private ActivityController<MainActivity> controller;
	private MainActivity app;

	@Before
	public void phoneWithFlash() {
		// Robolectric keeps one parameter set per camera id: the app's camera shares it.
		flash = Camera.open().getParameters();
		shadowOf(flash).setSupportedFlashModes("auto", "on", "off");
		flash.setFlashMode("off");
	}

	private void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		app = controller.get();
		looper.idle();
	}

	private void tap(int id) {
		app.findViewById(id).performClick();
		looper.idle();
	}

	private boolean checked(int id) {
		return ((CompoundButton) app.findViewById(id)).isChecked();
	}

	private boolean shows(int viewId, int drawableId) {
		return ((ImageView) app.findViewById(viewId)).getDrawable().getConstantState()
				== app.getDrawable(drawableId).getConstantState();
	}

	private AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private void press(int button) {
		dialog().getButton(button).performClick();
		looper.idle();
	}

	private Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Runs the clock on in 100 ms steps and lists "mode@ms" for each change of the flash mode. */
	private List<String> ledChanges(long ms) {
		List<String> changes = new ArrayList<>();
		String mode = flash.getFlashMode();
		for (long t = 100; t <= ms; t += 100) {
			looper.idleFor(Duration.ofMillis(100));
			if (!mode.equals(flash.getFlashMode())) {
				mode = flash.getFlashMode();
				changes.add(mode + "@" + t);
			}
		}
		return changes;
	}

	@Test
	public void launchOpensTheLedShowsABannerCountsAndLights() {
		launch();
		assertEquals("torch", flash.getFlashMode());
		assertTrue(checked(R.id.btnLightSystem));
		assertTrue(shows(R.id.bulbImage, R.drawable.flash_on));
		View banner = app.findViewById(R.id.mainlay);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(((ViewGroup) banner).getChildAt(0) instanceof AdView);
		assertEquals(1, PfsMgr.getInt(phone, "launch_count", 0));
		controller.pause().stop().destroy();
		launch();
		assertEquals(2, PfsMgr.getInt(phone, "launch_count", 0));
	}

	@Test
	public void closingDuringTheTimedLightLeavesNothingRunning() {
		launch();
		tap(R.id.btnTimeClock);
		controller.pause().stop().destroy();
		looper.idleFor(Duration.ofSeconds(121));
		assertEquals("off", flash.getFlashMode());
	}
}
