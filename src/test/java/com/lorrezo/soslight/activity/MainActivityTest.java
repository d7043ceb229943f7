/*
 * Robolectric tests drive MainActivity through its buttons, dialogs, back key and lifecycle. They
 * check the camera's flash mode as the LED state, along with the views, the stored preferences and
 * the intents the app starts. A @Before method sets up the shared camera parameters, and launch()
 * builds a fresh activity. The tap, press and ledChanges helpers run the main looper, so posted
 * work and timers happen before each assertion. Tests that relaunch tear the activity down fully
 * first, so counts kept in preferences build up across launches within one test.
 */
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
		/**
		 * Each test using this shadow must set this before launch; the app's torch setup then
		 * succeeds or fails according to the list.
		 */
		static List<String> accepted;

		@Implementation
		protected void setParameters(Camera.Parameters params) {
			// Rejecting a mode, as some phones do, sends the app down its fallback path, which the
			// torchFallsBack test observes as "on" or as an error dialog.
			if (!accepted.contains(params.getFlashMode())) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(params);
		}
	}

	private final Application phone = RuntimeEnvironment.getApplication();
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	/**
	 * Tests read getFlashMode() on this object after the app has set it, instead of asking the
	 * activity.
	 */
	private Camera.Parameters flash;
	/**
	 * Kept so tests can pause, resume, stop and destroy the activity as the system would.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity app;

	@Before
	public void phoneWithFlash() {
		// Robolectric keeps one parameter set per camera id: the app's camera shares it.
		flash = Camera.open().getParameters();
		// "torch" is not listed, yet launch still ends in torch; the no-flash test narrows this
		// list to auto and off to make the app report that the phone has no flash.
		shadowOf(flash).setSupportedFlashModes("auto", "on", "off");
		flash.setFlashMode("off");
	}

	private void launch() {
		// setup() runs create, start, post-create, resume and visible, so the app has opened the
		// camera and lit the LED before this returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		app = controller.get();
		// Drains work the activity posted during start-up, such as ad loads.
		looper.idle();
	}

	private void tap(int id) {
		app.findViewById(id).performClick();
		looper.idle();
	}

	private boolean checked(int id) {
		return ((CompoundButton) app.findViewById(id)).isChecked();
	}

	/**
	 * Drawables loaded from one resource share a ConstantState, so identity identifies which
	 * resource the ImageView holds without comparing pixels.
	 */
	private boolean shows(int viewId, int drawableId) {
		return ((ImageView) app.findViewById(viewId)).getDrawable().getConstantState()
				== app.getDrawable(drawableId).getConstantState();
	}

	private AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// getLatestDialog keeps returning the last dialog after it is dismissed, so one that no
		// longer shows counts as none.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private void press(int button) {
		// Throws NullPointerException when no dialog shows, which fails the test at that point.
		dialog().getButton(button).performClick();
		looper.idle();
	}

	private Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the runtime class itself, so the field must be declared
		// there and not inherited.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Runs the clock on in 100 ms steps and lists "mode@ms" for each change of the flash mode. */
	private List<String> ledChanges(long ms) {
		List<String> changes = new ArrayList<>();
		String mode = flash.getFlashMode();
		// Each change is stamped with the end of the 100 ms step it fell in, and a mode that
		// changes and changes back within one step is not seen; the patterns tested here change on
		// multiples of 300 ms, so their times come out exact.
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
		// The count rises once per created activity: 1 after the first launch here, 2 after the
		// relaunch.
		assertEquals(1, PfsMgr.getInt(phone, "launch_count", 0));
		// Full teardown before relaunching, so the second launch is a new onCreate that bumps the
		// count.
		controller.pause().stop().destroy();
		launch();
		assertEquals(2, PfsMgr.getInt(phone, "launch_count", 0));
	}

	@Test
	public void torchSwitchesOffAndOnAndEndsTheOtherModes() {
		launch();
		tap(R.id.btnLightSystem);
		assertEquals("off", flash.getFlashMode());
		assertTrue(shows(R.id.bulbImage, R.drawable.flash_off));
		// SOS starts from the unlit state; the next tap on the torch button must end it.
		tap(R.id.btnLightSOS);
		tap(R.id.btnLightSystem);
		assertFalse(checked(R.id.btnLightSOS));
		assertEquals("torch", flash.getFlashMode());
		assertTrue(shows(R.id.bulbImage, R.drawable.flash_on));
		// An empty list shows that no SOS timer survived to toggle the steady torch during 3 s.
		assertEquals(Arrays.asList(), ledChanges(3000));
		tap(R.id.btnTimeClock);
		assertFalse(checked(R.id.btnLightSystem));
		tap(R.id.btnLightSOS);
		assertFalse(checked(R.id.btnTimeClock));
		// SOS taking over from the timed light starts lit: its first unit ends at 300 ms (off) and
		// the gap ends at 600 ms (torch).
		assertEquals(Arrays.asList("off@300", "torch@600"), ledChanges(600));
	}

	@Test
	public void sosBlinksTheMorsePatternAndWrapsUntilUnchecked() {
		launch();
		tap(R.id.btnLightSOS);
		assertEquals("torch", flash.getFlashMode());
		// Durations in 300 ms units alternate lit and dark, starting lit: dots and gaps of 1,
		// dashes and letter gaps of 3, a 7-unit pause, then the first two units of the next S,
		// which show the wrap. The first entries come out off@300, torch@600, off@900, and t ends
		// at 36 units, 10800 ms.
		int[] units = { 1, 1, 1, 1, 1, 3, 3, 1, 3, 1, 3, 3, 1, 1, 1, 1, 1, 7, 1, 1 };
		List<String> expected = new ArrayList<>();
		long t = 0;
		for (int i = 0; i < units.length; i++) {
			t += units[i] * 300;
			expected.add((i % 2 == 0 ? "off" : "torch") + "@" + t);
		}
		// Running exactly to t makes the last expected change, torch@10800, the last one sampled.
		assertEquals(expected, ledChanges(t));
		tap(R.id.btnLightSOS);
		assertEquals("off", flash.getFlashMode());
		assertTrue(shows(R.id.bulbImage, R.drawable.flash_off));
		assertEquals(Arrays.asList(), ledChanges(3000));
	}

	@Test
	public void timedLightGoesOffAfterItsPreferredTime() {
		launch();
		tap(R.id.btnTimeClock);
		assertEquals("torch", flash.getFlashMode());
		// The default timed light lasts 120 s: still lit at 119 s and off at the 120th.
		looper.idleFor(Duration.ofSeconds(119));
		assertEquals("torch", flash.getFlashMode());
		looper.idleFor(Duration.ofSeconds(1));
		assertEquals("off", flash.getFlashMode());
		assertFalse(checked(R.id.btnTimeClock));
		assertTrue(shows(R.id.bulbImage, R.drawable.flash_off));

		// light_time is in seconds: 5 gives off@5000 ms, and the pause and resume make the
		// activity pick up the new value before the tap.
		PfsMgr.put(phone, "light_time", 5);
		controller.pause().resume();
		tap(R.id.btnTimeClock);
		assertEquals(Arrays.asList("off@5000"), ledChanges(6000));
	}

	@Test
	public void screenLightShowsAtFullBrightnessAndGivesTheDeviceLevelBack() {
		Settings.System.putInt(phone.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
		launch();
		View screen = app.findViewById(R.id.others);
		assertEquals(View.GONE, screen.getVisibility());
		tap(R.id.imgSwitchMode);
		assertEquals(View.VISIBLE, screen.getVisibility());
		// 1f is full window brightness, overriding the device level while the colour panel shows.
		assertEquals(1f, app.getWindow().getAttributes().screenBrightness, 0.001f);
		assertTrue(shows(R.id.imgSwitchMode, R.drawable.mode_screen));
		tap(R.id.imgSwitchMode);
		assertEquals(View.GONE, screen.getVisibility());
		assertEquals(0.2f, app.getWindow().getAttributes().screenBrightness, 0.001f);
		assertTrue(shows(R.id.imgSwitchMode, R.drawable.mode_light));
	}

	@Test
	public void colourButtonsPaintThePanelAndEvery7thChangeShowsAnInterstitial() throws Exception {
		launch();
		tap(R.id.imgSwitchMode);
		int[] buttons = { R.id.btnRed, R.id.btnBlue, R.id.btnGreen, R.id.btnYellow, R.id.btnBlack, R.id.btnPurple,
				R.id.btnWhile };
		// Expected colours pair with the buttons by position.
		int[] colours = { Color.MAGENTA, Color.CYAN, Color.GREEN, Color.BLUE, Color.RED, Color.YELLOW, Color.WHITE };
		// Two rounds check that the count restarts after each seventh change, not only that the
		// first seventh triggers.
		for (int round = 0; round < 2; round++) {
			Object before = field(app, "interstitial");
			for (int i = 0; i < buttons.length; i++) {
				// During the first six taps of a round, the interstitial field still holds the
				// same object.
				assertSame(before, field(app, "interstitial"));
				tap(buttons[i]);
				assertEquals(colours[i], ((ColorDrawable) app.findViewById(R.id.others).getBackground()).getColor());
			}
			InterstitialAd ad = (InterstitialAd) field(app, "interstitial");
			// The seventh change replaces the interstitial with a new object.
			assertNotSame(before, ad);
			assertFalse("a loaded interstitial is shown at once", ad.isLoaded());
		}
	}

	@Test
	public void moreAppsOpensTheStoreSearchAndAMissingStoreIsCaught() {
		launch();
		ArrayList<View> found = new ArrayList<>();
		// Finds the control by its visible text, since the test does not use its id.
		app.getWindow().getDecorView().findViewsWithText(found, "More apps", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		Intent intent = shadowOf(phone).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://search?q=acme apps", intent.getData().toString());
		// From here startActivity throws when nothing resolves the intent, standing in for a phone
		// with no store; the app must catch that, so no intent is recorded and it does not finish.
		shadowOf(phone).checkActivities(true);
		found.get(0).performClick();
		assertNull(shadowOf(phone).getNextStartedActivity());
		assertFalse(app.isFinishing());
	}

	@Test
	public void ratePromptComesOnThe10thLaunchUntilRateIsChosen() {
		// 9 stored becomes 10 on this launch, the launch on which back brings up the prompt.
		PfsMgr.put(phone, "launch_count", 9);
		launch();
		app.onBackPressed();
		assertEquals("Is this app helps you?", shadowOf(dialog()).getTitle());
		// Rate stores rating=true and opens the app's store page; the dialog then goes away.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(PfsMgr.getBoolean(phone, "rating", false));
		assertEquals("market://details?id=com.lorrezo.soslight",
				shadowOf(phone).getNextStartedActivity().getData().toString());
		assertNull(dialog());
		// With the prompt gone, the next back closes the app.
		app.onBackPressed();
		assertTrue(app.isFinishing());
		controller.pause().stop().destroy();

		// Launch 20 would prompt, as the next test shows, but the stored rating suppresses it.
		PfsMgr.put(phone, "launch_count", 19);
		launch();
		app.onBackPressed();
		assertNull("never again after Rate", dialog());
		assertTrue(app.isFinishing());
	}

	@Test
	public void backClosesOffThe10thLaunchAndExitClosesOnIt() {
		// 10 stored makes this the 11th launch, which gets no prompt, so back finishes at once.
		PfsMgr.put(phone, "launch_count", 10);
		launch();
		app.onBackPressed();
		assertNull(dialog());
		assertTrue(app.isFinishing());
		controller.pause().stop().destroy();

		// Launch 20 prompts again, so prompts recur every 10 launches.
		PfsMgr.put(phone, "launch_count", 19);
		launch();
		app.onBackPressed();
		assertFalse(app.isFinishing());
		// Exit closes the app without storing a rating.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(app.isFinishing());
		assertFalse(PfsMgr.getBoolean(phone, "rating", false));
	}

	@Test
	public void aPhoneWithoutFlashGetsAnErrorThatClosesTheApp() {
		// Without "on" or "torch" the app treats the phone as having no flash and shows an error
		// with only a positive button.
		shadowOf(flash).setSupportedFlashModes("auto", "off");
		launch();
		assertEquals(app.getString(R.string.dlg_err_not_support_sensor), shadowOf(dialog()).getMessage());
		assertEquals(app.getString(R.string.dlg_simple_error_title), shadowOf(dialog()).getTitle());
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.isFinishing());
	}

	@Test
	@Config(shadows = PickyCamera.class)
	public void torchFallsBackToFlashOnAndFailsWithNoFoundHw() {
		// Torch is rejected but "on" is accepted, so the LED lights through "on" and no error
		// appears.
		PickyCamera.accepted = Arrays.asList("on", "off");
		launch();
		assertEquals("on", flash.getFlashMode());
		assertNull(dialog());
		controller.pause().stop().destroy();

		// With every lit mode rejected, launch ends in the no-hardware error, and its button
		// closes the app.
		PickyCamera.accepted = Arrays.asList("off");
		launch();
		assertEquals(app.getString(R.string.no_found_hw), shadowOf(dialog()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.isFinishing());
	}

	@Test
	public void lifeCycleKeepsBrightnessAndCloseReleasesTheCamera() throws Exception {
		Settings.System.putInt(phone.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
		launch();
		tap(R.id.imgSwitchMode);
		// Pausing gives back the device level, 51/255 = 0.2, and resuming in screen mode applies
		// full brightness again.
		controller.pause();
		assertEquals(0.2f, app.getWindow().getAttributes().screenBrightness, 0.001f);
		controller.resume();
		assertEquals(1f, app.getWindow().getAttributes().screenBrightness, 0.001f);
		// The camera is read before teardown so its shadow can be checked after destroy.
		Camera camera = (Camera) field(app.sensor, "mCamera");
		controller.pause().stop().destroy();
		assertEquals("off", flash.getFlashMode());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void closingDuringTheTimedLightLeavesNothingRunning() {
		launch();
		tap(R.id.btnTimeClock);
		controller.pause().stop().destroy();
		// 121 s runs past the 120 s default, so a timer left by the timed light would have fired;
		// the LED must stay off.
		looper.idleFor(Duration.ofSeconds(121));
		assertEquals("off", flash.getFlashMode());
	}

	@Test
	public void blinkTogglesTheLedOnTheThreadThatOpenedIt() throws Exception {
		launch();
		// The blink timer runs on another thread in real time, so the test sleeps in real time and
		// waits for the ticks to appear on the main looper.
		app.sensor.blink(5);
		List<String> modes = new ArrayList<>();
		// A 10 s real-time deadline stops the loop if ticks never come.
		long deadline = System.currentTimeMillis() + 10000;
		while (modes.size() < 3 && System.currentTimeMillis() < deadline) {
			Thread.sleep(2);
			// A tick shows up as a queued main-looper task. Before it runs, the LED must still
			// hold the previous mode, so each toggle happens only when the main thread runs it.
			if (!looper.isIdle()) {
				assertEquals("a tick waits for the main thread", modes.isEmpty() ? "torch" : modes.get(modes.size() - 1),
						flash.getFlashMode());
				looper.idle();
				modes.add(flash.getFlashMode());
			}
		}
		assertEquals(Arrays.asList("off", "torch", "off"), modes);
		Camera camera = (Camera) field(app.sensor, "mCamera");
		// destory() must release the camera and stop the timer; after a drain and 500 ms of real
		// time, no new tick may be queued.
		app.sensor.destory();
		assertTrue(shadowOf(camera).isReleased());
		looper.idle();
		Thread.sleep(500);
		assertTrue("no tick after destory()", looper.isIdle());
	}
}
