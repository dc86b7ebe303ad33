/*
 * Drives TamiAdMob through the order of calls the native engine makes (Setup, SetTestDeviceID,
 * Init, ShowBanner, then Pause, Resume, HideBanner and Finish) and prints a report after each
 * call. The unit id, test device id and gravity name come from system properties. Each report
 * prints the log lines added since the previous report and says whether the latest popup is
 * showing, and at what gravity.
 */
package ru.welriro.plugins.admob;

import android.app.NativeActivity;
import android.view.Gravity;
import android.widget.PopupWindow;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

// The example, not a test: it does the native engine's part, which can't run here, under
// Robolectric. The README's test command does not run it; its own command is:
//   mvn -q test -Dtest=EngineExample -Dunit=<ad unit id> -Ddevice=<test device id> -Dgravity=TOP
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

	/**
	 * Index into ShadowLog.getLogs() of the first entry not yet printed. It is set after the
	 * activity is built, so the activity's own startup logs are never printed.
	 */
	private int logsShown;

	@Test
	public void run() throws Exception {
		String unit = System.getProperty("unit", "ca-app-pub-3940256099942544/6300978111");
		String device = System.getProperty("device", "");
		String gravityName = System.getProperty("gravity", "BOTTOM");
		// Reads a public static int field of Gravity by name, so "TOP" gives Gravity.TOP. An
		// unknown name throws NoSuchFieldException before any plug-in call.
		int gravity = Gravity.class.getField(gravityName).getInt(null);

		NativeActivity activity = TamiAdMobTest.visibleActivity();
		TamiAdMob plugin = new TamiAdMob();
		logsShown = ShadowLog.getLogs().size();

		plugin.Setup(unit);
		show("Setup(\"" + unit + "\")");
		plugin.SetTestDeviceID(device);
		show("SetTestDeviceID(\"" + device + "\")");
		plugin.Init(activity);
		show("Init(activity)");
		plugin.ShowBanner(gravity);
		// A few seconds on the main looper, for the SDK's answer to the ad request.
		for (int second = 0; second < 10 && !TamiAdMobTest.logged("Failed to load ad") && !showing(); second++) {
			Thread.sleep(1000);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		show("ShowBanner(Gravity." + gravityName + ")");
		plugin.Pause();
		show("Pause()");
		plugin.Resume();
		show("Resume()");
		plugin.HideBanner();
		show("HideBanner()");
		plugin.Finish();
		show("Finish()");
	}

	private void show(String call) {
		System.out.println("> " + call);
		// Takes only the entries from logsShown to the end, so a call that logs nothing prints no
		// log lines.
		for (ShadowLog.LogItem log : ShadowLog.getLogs().subList(logsShown, ShadowLog.getLogs().size())) {
			System.out.println("    log " + log.tag + ": " + log.msg);
		}
		logsShown = ShadowLog.getLogs().size();
		if (showing()) {
			System.out.println("    banner: showing at " + Gravity.toString(TamiAdMobTest.gravity(popUp())));
		} else {
			System.out.println("    banner: not showing");
		}
	}

	// The popup that was shown last, null before any.
	private static PopupWindow popUp() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static boolean showing() {
		// Asks the application's shadow rather than the plug-in, so this reports whatever popup
		// was shown last.
		return popUp() != null && popUp().isShowing();
	}
}
