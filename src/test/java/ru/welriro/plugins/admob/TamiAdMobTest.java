/*
 * Exercises TamiAdMob one engine call sequence per test and checks the result through the
 * plug-in's private fields m_AdView, m_PopUp and m_MainLayout, read by reflection, and through
 * ShadowLog messages. Tests build the activity, then call Setup and Init in that order; the order
 * matters because Init without Setup makes nothing. Listener callbacks are invoked directly on the
 * main test thread, so their effect is visible at the next line. The helpers are static where
 * EngineExample reuses them.
 */
package ru.welriro.plugins.admob;

import static org.junit.Assert.*;

import android.app.NativeActivity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

// TamiAdMob as the native engine calls it, inside a NativeActivity made visible without its
// native onCreate. No ad server answers here: where an ad must arrive or fail, the test
// delivers the SDK's callback through the AdView's listener.
@RunWith(RobolectricTestRunner.class)
public class TamiAdMobTest {

	static final String UNIT = "ca-app-pub-3940256099942544/6300978111";

	/**
	 * JUnit builds a new test instance for every test, so each test gets a fresh plug-in.
	 */
	final TamiAdMob plugin = new TamiAdMob();

	@After
	public void finish() {
		// Runs after every test, including finishHidesDestroysAndNeedsSetupAgain, which has
		// already called Finish, and initBeforeSetupMakesNothing, which never completed setup.
		plugin.Finish();
	}

	@Test
	public void initMakesTheBannerAndSendsItsRequest() throws Exception {
		NativeActivity activity = startedActivity(UNIT);

		AdView adView = adView();
		assertEquals(AdSize.BANNER, adView.getAdSize());
		assertEquals(UNIT, adView.getAdUnitId());
		assertTrue(logged("Starting ad request."));
		PopupWindow popUp = popUp();
		// The AdView's direct parent is the popup's content view.
		assertSame(popUp.getContentView(), adView.getParent());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) popUp.getBackground()).getColor());
		// The first child of the content frame must be the plug-in's m_MainLayout, and it holds no
		// children, because the banner lives in the popup rather than in the layout.
		ViewGroup anchor = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(field("m_MainLayout"), anchor);
		assertEquals(0, anchor.getChildCount());
	}

	@Test
	public void initBeforeSetupMakesNothing() throws Exception {
		plugin.Init(visibleActivity());

		assertTrue(logged("The Setup method not have been called!"));
		assertNull(adView());
		assertNull(popUp());
	}

	@Test
	public void emptyUnitIdMakesNoAdViewAndShowsNothing() throws Exception {
		startedActivity("");
		plugin.ShowBanner(Gravity.TOP);
		plugin.HideBanner();

		assertNull(adView());
		assertNull(popUp());
	}

	@Test
	public void testDeviceIdReachesTheAdRequest() throws Exception {
		// The build fields and ANDROID_ID are fixed, so the device id the SDK derives is
		// predictable.
		ShadowBuild.setFingerprint("maker/phone/phone:15/AP/1:user/release-keys");
		ShadowBuild.setProduct("phone");
		ShadowBuild.setDevice("phone");
		ShadowBuild.setModel("Phone");
		String androidId = "0123456789abcdef";
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(androidId.getBytes());

		// The expected test id is the MD5 of the ANDROID_ID as 32 uppercase hex digits. A signum
		// of 1 keeps the top byte unsigned, and %032X restores leading zeros.
		plugin.SetTestDeviceID(String.format("%032X", new BigInteger(1, md5)));
		startedActivity(UNIT);

		assertTrue(logged("Starting ad request."));
		// The absence of the SDK's hint to register this device shows that the id passed through
		// SetTestDeviceID matched.
		assertFalse(logged("to get test ads on this device."));
	}

	@Test
	public void showBannerWaitsForTheAd() throws Exception {
		startedActivity(UNIT);
		AdListener listener = adView().getAdListener();

		// A load followed by a failure leaves nothing to show: the popup exists after ShowBanner
		// but stays hidden until the next onAdLoaded.
		listener.onAdLoaded();
		listener.onAdFailedToLoad(0);
		plugin.ShowBanner(Gravity.TOP);
		assertFalse(popUp().isShowing());

		listener.onAdLoaded();
		assertTrue(popUp().isShowing());
		assertEquals(Gravity.TOP, gravity(popUp()));
	}

	@Test
	public void hideBannerDismissesAndStaysHidden() throws Exception {
		startedActivity(UNIT);
		AdListener listener = adView().getAdListener();
		listener.onAdLoaded();

		plugin.ShowBanner(Gravity.CENTER);
		assertTrue(popUp().isShowing());
		assertEquals(Gravity.CENTER, gravity(popUp()));

		plugin.HideBanner();
		assertFalse(popUp().isShowing());
		// After HideBanner, a fresh load does not reopen the popup.
		listener.onAdLoaded();
		assertFalse(popUp().isShowing());
	}

	// AdView.pause() and resume() show nothing here but the SDK's own main-thread check: called
	// off the main thread, they throw, which tells whether the plug-in reached them.
	@Test
	public void pauseAndResumeReachTheAdViewOnlyWhileRequestedVisible() throws Exception {
		startedActivity(UNIT);
		// A null result means no IllegalStateException, so before ShowBanner the call never
		// reached the AdView.
		assertNull(offMainThread(plugin::Pause));
		assertNull(offMainThread(plugin::Resume));

		plugin.ShowBanner(Gravity.BOTTOM);
		assertEquals("pause must be called on the main UI thread.", offMainThread(plugin::Pause));
		assertEquals("resume must be called on the main UI thread.", offMainThread(plugin::Resume));
	}

	@Test
	public void finishHidesDestroysAndNeedsSetupAgain() throws Exception {
		NativeActivity activity = startedActivity(UNIT);
		adView().getAdListener().onAdLoaded();
		plugin.ShowBanner(Gravity.BOTTOM);
		PopupWindow popUp = popUp();

		// Finish must dismiss the popup and drop m_AdView. The following Init then logs the
		// missing-Setup error, so a unit id has to be given again.
		plugin.Finish();
		assertFalse(popUp.isShowing());
		assertNull(adView());

		plugin.Init(activity);
		assertTrue(logged("The Setup method not have been called!"));
		assertNull(adView());
	}

	private NativeActivity startedActivity(String unitId) {
		NativeActivity activity = visibleActivity();
		plugin.Setup(unitId);
		plugin.Init(activity);
		return activity;
	}

	// Without create(): NativeActivity's onCreate loads the engine's native library.
	static NativeActivity visibleActivity() {
		return Robolectric.buildActivity(NativeActivity.class).start().resume().visible().get();
	}

	/**
	 * Reads a private field of this test's plug-in; the result is null while the plug-in has not
	 * set the field.
	 */
	private Object field(String name) throws Exception {
		java.lang.reflect.Field field = TamiAdMob.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(plugin);
	}

	private AdView adView() throws Exception {
		return (AdView) field("m_AdView");
	}

	private PopupWindow popUp() throws Exception {
		return (PopupWindow) field("m_PopUp");
	}

	static int gravity(PopupWindow popUp) {
		// The gravity is read from the WindowManager.LayoutParams on the popup window's root view,
		// which carry the value the popup was shown with.
		return ((WindowManager.LayoutParams) popUp.getContentView().getRootView().getLayoutParams()).gravity;
	}

	static boolean logged(String message) {
		// Matches a substring in any tag's message, across every entry logged so far.
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(message));
	}

	private static String offMainThread(Runnable call) throws InterruptedException {
		// A one-element array lets the lambda hand back the message. Joining the thread before
		// reading makes that write visible here.
		String[] thrown = new String[1];
		Thread thread = new Thread(() -> {
			try {
				call.run();
			} catch (IllegalStateException e) {
				thrown[0] = e.getMessage();
			}
		});
		thread.start();
		thread.join();
		return thrown[0];
	}
}
