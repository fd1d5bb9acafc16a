/*
 * Robolectric tests of MainActivity's purchase flow against a local GameServer and PlayStore. Each
 * test resets MainActivity's static purchase state and initializes with the server's payload and
 * receipt URLs. Buying then posts a payload form, settle runs the background and main-thread work,
 * and answerBuyScreen answers the store screen. Assertions read the state and error codes and the
 * forms the server kept, in the order received.
 */
package jp.co.pelvinor.danganub;

import static jp.co.pelvinor.danganub.UnityHostExample.answerBuyScreen;
import static jp.co.pelvinor.danganub.UnityHostExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.vending.billing.PlayStore;

import gameserver.GameServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	private GameServer server;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception
	{
		// A new process of the game: the purchase state starts over
		MainActivity.onBuyingProcess = false;
		MainActivity.isRestoring = false;
		MainActivity.developerPayload = "";
		MainActivity.errorCode = MainActivity.ErrorCode.NotError;
		server = new GameServer();
		activity = UnityHostExample.start();
	}

	@After
	public void tearDown()
	{
		server.stop();
		// paid is static, so it is reset here, or the next test's buy screen would sell.
		PlayStore.paid = false;
	}

	private void initialize(String payloadURL)
	{
		// The last argument is sent as the uid field of the payload form.
		activity.CaesarPurchaseInitialize(payloadURL, server.url() + "/receipt", "", "", "", "user1");
		settle();
	}

	private void buy(String productId)
	{
		activity.CaesarPurchase(productId, "stage=3");
		settle();
		answerBuyScreen(activity);
	}

	private void assertStateAndError(int state, int error)
	{
		assertEquals(state, MainActivity.GetPurchaseState());
		assertEquals(error, MainActivity.GetErrorCode());
	}

	@Test
	public void unpaidPurchaseEndsCancelledAfterServerIssuedPayload()
	{
		initialize(server.url() + "/payload");
		buy("gem");
		assertStateAndError(5, 2);
		// The payload request is the first form the server received.
		Map<String, String> payloadRequest = server.forms.get(0);
		assertEquals("user1", payloadRequest.get("uid"));
		assertEquals("Android", payloadRequest.get("plf"));
		assertEquals("gem", payloadRequest.get("productId"));
		assertEquals("stage=3", payloadRequest.get("gameData"));
	}

	@Test
	public void paidPurchaseIsConsumedAndItsReceiptValidated()
	{
		PlayStore.paid = true;
		initialize(server.url() + "/payload");
		buy("gem");
		assertStateAndError(3, 0);
		// Two forms: the payload request, then the receipt; an empty owned list afterwards shows
		// the purchase was consumed.
		assertEquals(2, server.forms.size());
		Map<String, String> receipt = server.forms.get(1);
		assertTrue(receipt.get("developerPayload").startsWith("user1-gem-"));
		assertEquals(MainActivity.developerPayload, receipt.get("developerPayload"));
		assertEquals("0", receipt.get("storeResult"));
		assertFalse(receipt.get("storeToken").isEmpty());
		assertTrue(PlayStore.getPurchases().isEmpty());
	}

	@Test
	public void unconsumedPurchaseIsRestoredAtInitialize()
	{
		PlayStore.paid = true;
		// Creating the buy screen directly with paid set leaves an owned, unconsumed purchase
		// before initialize, which alone must restore it and send its receipt as the first form.
		Intent buyScreen = new Intent().putExtra(PlayStore.EXTRA_PRODUCT_ID, "gem").putExtra(PlayStore.EXTRA_DEVELOPER_PAYLOAD, "user1-gem-1");
		Robolectric.buildActivity(PlayStore.class, buyScreen).create();

		initialize(server.url() + "/payload");
		assertStateAndError(3, 0);
		assertFalse(MainActivity.IsRestoringPurchase());
		assertEquals("user1-gem-1", server.forms.get(0).get("developerPayload"));
		assertTrue(PlayStore.getPurchases().isEmpty());
	}

	@Test
	public void payloadServerDownEndsInResultDevThenPurchaseStartsAgain() throws Exception
	{
		// A server stopped right after it starts leaves a URL whose port no longer answers, so the
		// payload request fails; initializing again with a live server shows buying works again.
		GameServer down = new GameServer();
		down.stop();
		initialize(down.url() + "/payload");
		buy("gem");
		assertStateAndError(7, 3);

		initialize(server.url() + "/payload");
		buy("gem");
		assertStateAndError(5, 2);
	}

	@Test
	public void purchaseWhileOneIsRunningStartsNoSecondRequest()
	{
		initialize(server.url() + "/payload");
		activity.CaesarPurchase("gem", "stage=3");
		settle();
		// The second call comes while the first buy screen is unanswered and must send no form;
		// the pending screen is answered at the end.
		activity.CaesarPurchase("coin", "stage=3");
		settle();
		assertEquals(1, server.forms.size());
		answerBuyScreen(activity);
	}
}
