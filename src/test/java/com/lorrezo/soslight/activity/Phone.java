/*
 * A JUnit test with one method serves as an interactive console, and main runs it through
 * JUnitCore, exiting 0 on success and 1 otherwise. run() launches the package's launcher activity,
 * then reads one command per line from standard input. For each command it dispatches it, drains
 * the main looper and prints the phone's state through show(). show() also sees when the activity
 * is finishing, tears it down and sets app to null, after which only launch is accepted. The led
 * field holds the last reported flash mode: show() resets it, and waitFor and blink print only
 * changes from it.
 */
package com.lorrezo.soslight.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.lorrezo.soslight.R;

/**
 * The launcher: does the phone's part for the app on Robolectric. It starts the manifest's
 * launcher activity, reads typed commands (see README) and prints what the phone shows.
 * -Dflash=none gives the phone a camera with no flash.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {

	public static void main(String[] args) {
		// Going through JUnitCore brings up the Robolectric runner with the class's annotations; a
		// plain main would have no Android environment.
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	private final Application phone = RuntimeEnvironment.getApplication();
	private Camera.Parameters flash;
	private ActivityController<? extends Activity> controller;
	private Activity app;
	private String led;

	@Test
	public void run() throws Exception {
		// The app's camera shares this parameter object in Robolectric, so its flash mode is read
		// here as the LED.
		flash = Camera.open().getParameters();
		if ("none".equals(System.getProperty("flash"))) {
			shadowOf(flash).setSupportedFlashModes("off");
		}
		launch();
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The session ends at end of input or on a line reading quit, after which an open app is
		// torn down.
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			// The limit of 2 keeps the rest of the line as one argument: "tap More apps" gives
			// "tap" and "More apps", so labels with spaces work.
			String[] words = line.trim().split("\\s+", 2);
			String arg = words.length > 1 ? words[1] : "";
			try {
				if (app == null && !words[0].equals("launch")) {
					System.out.println("the app is closed: type launch");
					continue;
				}
				switch (words[0]) {
				case "tap": tap(arg); break;
				case "back": back(); break;
				case "positive": press(AlertDialog.BUTTON_POSITIVE); break;
				case "negative": press(AlertDialog.BUTTON_NEGATIVE); break;
				// A bad number throws NumberFormatException, a RuntimeException that the catch
				// below prints.
				case "wait": waitFor(Long.parseLong(arg)); break;
				case "blink": blink(Double.parseDouble(arg)); break;
				// home pauses and stops without destroying; open restarts and resumes that same
				// activity.
				case "home": controller.pause().stop(); break;
				case "open": controller.restart().resume(); break;
				case "launch": launch(); break;
				case "shot": shot(arg); break;
				case "": break;
				default: System.out.println("commands: tap ID|LABEL, back, positive, negative, wait MS,"
						+ " blink FREQ, home, open, launch, shot FILE, quit");
				}
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
			// Drains work the command posted so the printed state includes it.
			looper.idle();
			show();
		}
		if (app != null) {
			controller.pause().stop().destroy();
		}
	}

	private void launch() {
		if (app != null) {
			System.out.println("the app is already open");
			return;
		}
		// The class comes from the manifest's launcher entry, loaded by name, and is started with
		// that same intent.
		Intent start = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
		try {
			controller = Robolectric.buildActivity(
					Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		app = controller.setup().get();
	}

	private void tap(String name) {
		// getIdentifier returns 0 for an unknown name, so "tap btnLightSOS" resolves by id and
		// "tap More apps" falls back to a search by text.
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		View view = id != 0 ? app.findViewById(id) : byLabel(app.getWindow().getDecorView(), name);
		// Also null when the id exists but no such view is in the current layout.
		if (view == null) {
			System.out.println("no view " + name);
		} else {
			view.performClick();
		}
	}

	private static View byLabel(View view, String label) {
		// The whole text must match exactly and case-sensitively, and the search checks each view
		// before its children, so the first match in layout order wins.
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = byLabel(group.getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Dialog dialog() {
		// getLatestDialog keeps a dismissed dialog, so only one still showing counts.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private void back() {
		Dialog dialog = dialog();
		// Back goes to a showing dialog first, as on a phone.
		if (dialog != null) {
			dialog.onBackPressed();
		} else {
			app.onBackPressed();
		}
	}

	private void press(int which) {
		Dialog dialog = dialog();
		// No dialog, one that is not an AlertDialog, or a missing button each print a message
		// instead of throwing.
		if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(which) != null) {
			((AlertDialog) dialog).getButton(which).performClick();
		} else {
			System.out.println("no such dialog button");
		}
	}

	/** Runs the phone's clock on, printing each LED change with its time. */
	private void waitFor(long ms) {
		long start = SystemClock.uptimeMillis();
		long end = start + ms;
		// A Duration of zero means nothing is scheduled. Otherwise the clock steps to each task
		// due by end, so each change is printed at its own time: with tasks due in 300 and 600 ms,
		// wait 1000 advances 300, then 300, then the last 400.
		for (long next; (next = looper.getNextScheduledTaskTime().toMillis()) != 0 && next <= end;) {
			// max(0, ...) covers a task that is already due, which would otherwise give a negative
			// duration.
			looper.idleFor(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
			ledChange(SystemClock.uptimeMillis() - start);
		}
		// Runs out the rest of the time, so the clock always advances by exactly ms.
		looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
		ledChange(ms);
	}

	/** Starts the LED's blink and watches it for a second: its timer runs on the real clock. */
	private void blink(double freq) throws InterruptedException {
		((MainActivity) app).sensor.blink(freq);
		long start = System.currentTimeMillis();
		// Polls every 5 ms for one real second, draining the main looper so ticks posted by the
		// blink timer run; printed times are real elapsed milliseconds.
		while (System.currentTimeMillis() - start < 1000) {
			Thread.sleep(5);
			looper.idle();
			ledChange(System.currentTimeMillis() - start);
		}
	}

	private void ledChange(long at) {
		// Objects.equals also copes with led still being null.
		if (!Objects.equals(led, flash.getFlashMode())) {
			led = flash.getFlashMode();
			System.out.println("  +" + at + " ms: LED " + led);
		}
	}

	private void shot(String file) throws Exception {
		View root = app.getWindow().getDecorView();
		// The bitmap takes the decor view's size in pixels: a window filling the qualifiers'
		// 360x640 dp screen at xhdpi's 2x density gives 720x1280.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}

	private void show() {
		// Each call takes one started intent off the queue, so at most one is printed per command.
		Intent started = shadowOf(phone).getNextStartedActivity();
		if (started != null) {
			System.out.println("started: " + started.getAction() + " " + started.getData());
		}
		// Finishing is caught after the command; the LED printed after destroy shows whether
		// closing turned it off.
		if (app.isFinishing()) {
			controller.pause().stop().destroy();
			app = null;
			System.out.println("app closed; LED " + flash.getFlashMode());
			return;
		}
		// Resetting led here makes the next wait or blink report changes relative to this printed
		// state.
		led = flash.getFlashMode();
		View screen = app.findViewById(R.id.others);
		// The mask drops the alpha byte, so Color.WHITE (0xFFFFFFFF) prints as #FFFFFF; the cast
		// requires the panel's background to be a ColorDrawable.
		System.out.println("LED " + led + " | " + toggle(R.id.btnLightSystem) + " " + toggle(R.id.btnLightSOS) + " "
				+ toggle(R.id.btnTimeClock) + " | bulb " + drawable(((ImageView) app.findViewById(R.id.bulbImage)).getDrawable())
				+ " | screen light " + (screen.getVisibility() == View.VISIBLE
						? String.format("#%06X", ((ColorDrawable) screen.getBackground()).getColor() & 0xFFFFFF) : "off")
				+ " | brightness " + app.getWindow().getAttributes().screenBrightness);
		Dialog dialog = dialog();
		if (dialog instanceof AlertDialog) {
			ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
			System.out.println("dialog: " + alert.getTitle() + " / " + alert.getMessage());
		}
	}

	private String toggle(int id) {
		ToggleButton button = app.findViewById(id);
		return button.getText() + (button.isChecked() ? " ON" : " off");
	}

	private String drawable(Drawable drawable) {
		// Drawables are matched by shared ConstantState, and only these two resources are
		// recognised; any other drawable prints as "?".
		for (int id : new int[] { R.drawable.flash_on, R.drawable.flash_off }) {
			if (drawable.getConstantState() == app.getDrawable(id).getConstantState()) {
				return app.getResources().getResourceEntryName(id);
			}
		}
		return "?";
	}
}
