/*
 * Robolectric tests of MainActivity's start-up, push registration and sharing methods. Each
 * sharing test calls the method once and checks the next intent recorded on the activity's shadow.
 * It then calls onlyBrowserInstalled so the target app cannot be resolved, calls the method again,
 * and expects a store page or a toast instead.
 */
package jp.co.pelvinor.danganub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.forgroove.common.GameSetting;
import com.forgroove.common.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private MainActivity activity;

	@Before
	public void setUp()
	{
		// start sends AsyncTask work to a paused executor, so background tasks run only when
		// UnityHostExample.settle drains it.
		activity = UnityHostExample.start();
	}

	// No app takes the share intents: only a browser, registered for the store pages
	private void onlyBrowserInstalled()
	{
		// With checkActivities on, starting an intent that no registered activity resolves fails,
		// so the sharing intents below go unresolved.
		shadowOf(activity.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		// This filter matches https view intents for the store host, so only the store-page
		// fallbacks resolve, to this browser.
		IntentFilter storePages = new IntentFilter(Intent.ACTION_VIEW);
		storePages.addCategory(Intent.CATEGORY_DEFAULT);
		storePages.addDataScheme("https");
		storePages.addDataAuthority("play.google.com", null);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, storePages);
	}

	private Intent started()
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startSetsUpBillingAndGlobalsThenShutsDown()
	{
		// Cleared first so the assertions prove that building the activity sets them, not an
		// earlier test.
		MainActivity.isBillingSupported = false;
		Global.setting = null;
		// setup drives create through resume; destroy at the end runs the shutdown path.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(MainActivity.IsBillingSupported());
		assertSame(controller.get(), Global.mainActivity);
		assertNotNull(Global.setting);
		controller.destroy();
	}

	@Test
	public void registerPushNotificationSavesSenderId()
	{
		assertTrue(activity.RegisterPushNotification("123456789012").endsWith("123456789012"));
		// A new GameSetting reads from storage, so this shows the id was committed, and the empty
		// call shows an empty id overwrites it.
		assertEquals("123456789012", new GameSetting(activity).getGcmSenderId());
		assertEquals("", activity.RegisterPushNotification(""));
		assertEquals("", new GameSetting(activity).getGcmSenderId());
	}

	@Test
	public void smsEditorGetsMessageElseMessagingStorePage()
	{
		activity.OpenSMSEditor("Join me");
		Intent sms = started();
		assertEquals("smsto:", sms.getDataString());
		assertEquals("Join me", sms.getStringExtra("sms_body"));

		onlyBrowserInstalled();
		activity.OpenSMSEditor("Join me");
		assertEquals("https://play.google.com/store/apps/details?id=com.google.android.apps.messaging", started().getDataString());
	}

	@Test
	public void emailChooserGetsHtmlMessageElseGmailStorePage()
	{
		activity.OpenEMAILEditor("<b>Join</b> me");
		// The mail intent is wrapped in a chooser under EXTRA_INTENT, and its text is expected
		// without the bold markup.
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", mail.getType());
		assertEquals("Join me", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		onlyBrowserInstalled();
		activity.OpenEMAILEditor("<b>Join</b> me");
		assertEquals("https://play.google.com/store/apps/details?id=com.google.android.gm", started().getDataString());
	}

	@Test
	public void mailToAddressGetsAddressAndMessageElseGmailStorePage()
	{
		activity.AppointMessageToAppointAddressMail("friend@example.com", "Join me");
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("friend@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Join me", mail.getStringExtra(Intent.EXTRA_TEXT));

		onlyBrowserInstalled();
		activity.AppointMessageToAppointAddressMail("friend@example.com", "Join me");
		assertEquals("https://play.google.com/store/apps/details?id=com.google.android.gm", started().getDataString());
	}

	@Test
	public void lineGetsMessageElseToast()
	{
		activity.PostLineMessage("Join me");
		// The message is expected appended to the path as given, space included.
		assertEquals("http://line.me/R/msg/text/?Join me", started().getDataString());

		onlyBrowserInstalled();
		activity.PostLineMessage("Join me");
		// No intent is recorded, so the toast is the only sign of the failure.
		assertNull(started());
		assertEquals("LINE紹介失敗しました", ShadowToast.getTextOfLatestToast());
	}
}
