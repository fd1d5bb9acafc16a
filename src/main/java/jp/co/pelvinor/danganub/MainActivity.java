/*
 * Bridges a Unity player activity to Google Play in-app billing, plus share screens and push
 * registration. CaesarPurchaseInitialize stores the server URLs and queries owned items, consuming
 * and validating any leftover purchase. CaesarPurchase asks the server for a developer payload
 * through DoHTTPPostRequest; onPostExecute then launches the store purchase flow, and the purchase
 * and consume listeners chain into a second POST that sends the receipt for validation. Progress
 * is kept in static fields (purchaseState, errorCode, onBuyingProcess, developerPayload,
 * isRestoring) that callers read through the static getters, while purchaseExecState picks what
 * each background request does. Every billing step returns early until the helper's setup callback
 * has set isBillingSupported.
 */
package jp.co.pelvinor.danganub;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.forgroove.common.GameSetting;
import com.forgroove.common.Global;
import com.forgroove.gcm.GcmRegister;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.pelvinor.danganub.util.IabHelper;
import jp.co.pelvinor.danganub.util.IabResult;
import jp.co.pelvinor.danganub.util.Inventory;
import jp.co.pelvinor.danganub.util.Purchase;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

//Unity Player Activity stands for Main Activity
public class MainActivity extends UnityPlayerActivity
{
	// Debug tag, for logging
	protected static final String TAG = "@@@@@@@@@ Purchase Logs @@@@@@@@@";

	// The helper object
	private IabHelper mInAppBillingHelper;

	/**
	 * Filled by CaesarPurchaseInitialize; DoHTTPPostRequest posts to these, so CaesarPurchase
	 * before initialization posts to an empty URL.
	 */
	public static String GENERATE_DEVELOPER_PAYLOAD_URL = "";
	static String VALIDATE_PURCHASE_RECEIPT_URL = "";
	static String RESTORE_PURCHASE_URL = "";
	/**
	 * Set by the inventory listener while a leftover purchase is handled; it makes
	 * CheckDeveloperPayload accept any payload and is cleared only when receipt validation gets a
	 * response.
	 */
	static boolean isRestoring = false;
	/**
	 * Becomes true only in the successful setup callback; every listener and request method
	 * returns early while it is false.
	 */
	static boolean isBillingSupported = false;
	// Ongoing purchase flag, so that the next purchase request is not created
	static boolean onBuyingProcess = false;
	/**
	 * Purchase context sent in the form bodies of both POST requests.
	 */
	static String userID = "";
	static String productID = "";
	static String apkName = "";
	static String gameData = "";

	/**
	 * Sent as the "plf" form field when requesting a developer payload.
	 */
	static final String PLATFORM = "Android";
	/**
	 * Passed to launchPurchaseFlow; the helper uses it in onActivityResult to recognise the
	 * purchase result as its own.
	 */
	static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow

	//==================================================================================================

	private static Purchase purchaseObj;

	/**
	 * Last failure reason, read as an int through GetErrorCode; CaesarPurchase resets it to
	 * NotError.
	 */
	static ErrorCode errorCode = ErrorCode.NotError;
	/**
	 * Explicit numbers are the values GetErrorCode returns, e.g. a failed inventory query yields
	 * 5.
	 */
	public enum ErrorCode
	{
		NotError(0),
		HelperNotCreate(1),
		PurchaseResult(2),
		NotCreateDev(3),
		PurchaseRequest(4),
		InventoryError(5);

		private final int value;

		ErrorCode(int value)
		{
			this.value = value;
		}
		public int getValue()
		{
			return value;
		}
	}

	//==================================================================================================

	// Purchase variables
	public enum PurchaseState
	{
		/**
		 * Values 0 to 7 are what GetPurchaseState returns; UserCancel (5) is set only when the
		 * store reports a user cancel, and ResultDev (7) only when getting the developer payload
		 * fails.
		 */
		Init(0),
		Start(1),
		Wait(2),
		Success(3),
		Failed(4),
		UserCancel(5),
		Resolved(6),
		ResultDev(7);

		private final int value;

		PurchaseState(int value)
		{
			this.value = value;
		}
		public int getValue()
		{
			return value;
		}
	}

	/**
	 * Counts developer-payload fetches that came back unusable; onPostExecute allows two retries.
	 */
	static int stepCount = 0;

	/**
	 * Payload the server issued for the current purchase; a store purchase must carry it unless a
	 * restore is in progress.
	 */
	static String developerPayload = "";
	/**
	 * Remembers the payload already used to launch a purchase flow, so the same string object does
	 * not launch a second one.
	 */
	static String previousDeveloperPayload = "";
	/**
	 * Static so the value survives between calls and can be read without an instance.
	 */
	static PurchaseState purchaseState = PurchaseState.Init;

	/**
	 * Selects what DoHTTPPostRequest does in both its background and its completion step.
	 */
	public enum PurchaseExecutionState
	{
		None,
		GeneratingDeveloperpayload,
		OngoingPurchaseProcess,
		ValidatingPurchaseReceipt,
		RestoringPurchaseProcess
	}

	/**
	 * Instance field, unlike the static state above, because the inner AsyncTask reads it through
	 * the enclosing activity.
	 */
	PurchaseExecutionState purchaseExecState = PurchaseExecutionState.None;

	/**
	 * Static accessors let callers check status without holding the activity.
	 */
	public static boolean IsBillingSupported()
	{
		return isBillingSupported;
	}
	
	public static boolean IsRestoringPurchase()
	{
		return isRestoring;
	}

	/**
	 * Billing setup starts before the shared globals are filled; both run once per activity
	 * creation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		InitializeHelper();

		InitializeForGroove();
	}
	
	//! @brief configure directory and mainActivity to access from Unity
	public void InitializeForGroove(){
		// for groove(setting.grade)
		
		Global.isResetting = false;
		
		// Publishes this activity, its settings and a main-thread Handler through static globals;
		// RegisterPushNotification depends on Global.setting assigned here.
		Global.setting = new GameSetting(this);
		Global.mainActivity = this;
		// A no-argument Handler binds to the looper of the thread running onCreate, which is the
		// main thread.
		Global.handler = new Handler();
		
		Global.setting.setGrade(0);
		
		Log.d("ANDROID", "Running from Android");
	}

	/**
	 * Setup runs asynchronously, so isBillingSupported stays false until the callback succeeds and
	 * billing calls made before that return early.
	 */
	public void InitializeHelper()
	{
		// Create the helper, passing it base64EncodedPublicKey
		String googleDeveloperConsoleBase64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAi9xewnjZEaPIxUgRcOwXk2d4LL6ZPQIlMDiPJoHygH2ZFqlfGqD8JVVeet0QyNafq9+LQKeawW9apkMNVoyjf+c/BKGDpz8ICsl0diqODCR2F+Dl63O7EmZODJzOTSglhD0SVmW5X0lfkr2shO9zXUifINbuFdFusC33vEeI5k1yODWdQ+ewBtSanWE5k1umNjZKNsazGMIIRrqrcWJMB7sJ4ijdDdss1r4/wfoRTPjlxzDryFX5YJRNMEEd73JeuWH+aEtjmgy+bulAkbmxvFLUtihS4V4Rp8PyyrPXEZEA915h6rGGIU3Jpct5IjMaESk52TuELs6OY/oWgbOErQIDAQAB";
		// The helper uses this public key to verify purchase signatures from the store.
		mInAppBillingHelper = new IabHelper(this, googleDeveloperConsoleBase64EncodedPublicKey);

		mInAppBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				// On failure only errorCode is set; isBillingSupported keeps its current value.
				if (!result.isSuccess())
				{
					errorCode = ErrorCode.HelperNotCreate;
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
				}

				// Hooray, IAB is fully set up!
				else if (mInAppBillingHelper != null)
				{
					// Also checks the helper still exists, since onDestroy may have cleared it
					// before the callback arrived.
					isBillingSupported = true;
					Log.d(TAG, "Setup successful.");
				}
			}
		});
	}


	/**
	 * Only developerPayloadURL, receiptValidationURL and uID are used here; the other parameters
	 * are not read.
	 */
	public void CaesarPurchaseInitialize(final String developerPayloadURL, final String receiptValidationURL, final String userCancelURL, final String saveFile, final String superUser, final String uID)
	{
		Log.d(TAG, "URL initialization Starts");
		GENERATE_DEVELOPER_PAYLOAD_URL = developerPayloadURL;
		VALIDATE_PURCHASE_RECEIPT_URL =  receiptValidationURL;
		userID = uID;
		// Resetting to Init gives callers a clean state before the inventory check possibly moves
		// it to Wait.
		purchaseState = PurchaseState.Init;

		// Runs on the UI thread because the helper's asynchronous queries and the AsyncTask that
		// follows are started from there.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Re-creates the helper if onDestroy disposed it; setup is asynchronous, so
				// isBillingSupported is usually still false right after and the next check
				// returns.
				if (mInAppBillingHelper == null)
				{
					Log.d(TAG, "IABHelper is null at Query inventory, So initialize it again");
					InitializeHelper();
				}

				if (mInAppBillingHelper == null)
				{
					Log.d(TAG, "IABHelper Initialization failed, so leave shop");
					return;
				}

				if (!isBillingSupported)
				{
					Log.d(TAG, "Billing not supported");
					return;
				}
				// Passing true also asks for item details; the result goes to
				// gettingInventoryListenerInstance, which restores the first leftover purchase.
				mInAppBillingHelper.queryInventoryAsync(true, gettingInventoryListenerInstance);
			}
		});
	}

	/**
	 * Starts a purchase by fetching a developer payload first; the store flow is launched only
	 * after that POST returns in onPostExecute.
	 */
	public void CaesarPurchase(final String pID, final String gData)
	{
		// Only one purchase at a time; the flag is cleared on every failure path and when receipt
		// validation finishes.
		if (onBuyingProcess)
		{
			Log.d(TAG, "Purchase is ongoing, so the next purchase request is not created");
			return;
		}
		Log.d(TAG, "Purchase Starts: " + pID);
		onBuyingProcess = true;
		productID = pID;
		gameData = gData;
		// Resets the retry counter and error so this purchase's state does not inherit the
		// previous one.
		stepCount = 0;
		errorCode = ErrorCode.NotError;
		purchaseState = PurchaseState.Start;
		purchaseExecState = PurchaseExecutionState.GeneratingDeveloperpayload;

		// AsyncTask.execute is meant to be called on the UI thread, so the request is started
		// there.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new DoHTTPPostRequest().execute(GENERATE_DEVELOPER_PAYLOAD_URL);
			}
		});
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener gettingInventoryListenerInstance = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			// All three billing listeners check the helper first because onDestroy may have
			// disposed and nulled it while a request was pending.
			if (mInAppBillingHelper == null)
			{
				Log.d(TAG, "Billing Helper is null on QueryInventoryFinishListener");
				return;
			}

			if (!isBillingSupported)
			{
				Log.d(TAG, "Billing not supported");
				return;
			}

			// Is it a failure?
			if (result.isFailure())
			{
				errorCode = ErrorCode.InventoryError;
				Log.d(TAG, "Query Inventory Fail Reason: " + result.getMessage());
                // Frees the purchase lock so a new purchase can start after a failed inventory
                // query.
                onBuyingProcess = false;
				return;
			}

			Log.d(TAG, "Query inventory successful.");

			Log.d(TAG, "Product Ids Count: " + inventory.getAllOwnedSkus().size());
			Log.d(TAG, "Purchase Count: " + inventory.getAllPurchases().size());

			// Purchases returned here are owned but not yet consumed, i.e. leftovers from an
			// interrupted earlier flow.
			List<Purchase> nonConsumedItems = inventory.getAllPurchases();

			// Restore the first owned, not yet consumed purchase
			for(Purchase p : nonConsumedItems)
			{
				// An empty inventory or null entries lead to no restore and leave state unchanged.
				if(p == null)
				{
					continue;
				}
				// Setting this before the check makes CheckDeveloperPayload accept the purchase
				// whatever its payload, so the first non-null entry is the one consumed.
				isRestoring = true;

				if(!CheckDeveloperPayload(p))
				{
					continue;
				}

				Log.d(TAG, "Consuming restored item: " + p.getSku());

				// Marks a purchase in progress so CaesarPurchase refuses new requests until
				// consumption and validation finish.
				purchaseState = PurchaseState.Wait;
				onBuyingProcess = true;
				// Only one purchase is consumed per query; returning here leaves any others for a
				// later query.
				mInAppBillingHelper.consumeAsync(p, mConsumeFinishedListener);
				return;
			}
        }
    };

    // Callback when purchase finishes
    IabHelper.OnIabPurchaseFinishedListener gettingPurchasedFinishedListenerEvent = new IabHelper.OnIabPurchaseFinishedListener()
    {
        // Receives the store result after onActivityResult hands it to the helper.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(TAG, "PURCHASE RESULT: " + result.getResponse());

			if (mInAppBillingHelper == null)
			{
				Log.d(TAG, "Billing Helper is null on PurchaseFinishListener");
				return;
			}

			if (!isBillingSupported)
			{
				Log.d(TAG, "Billing not supported");
				return;
			}

			// Is it a failure?
			if (result.isFailure())
			{
				// Any store failure ends the purchase; a user cancel becomes UserCancel (5),
				// anything else goes back to Init (0), with errorCode PurchaseResult (2) either
				// way.
				onBuyingProcess = false;
				// Handle if purchase is cancelled by the user
				if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
				{
					purchaseState = PurchaseState.UserCancel;
				}
				else
				{
					purchaseState = PurchaseState.Init;
				}

				errorCode = ErrorCode.PurchaseResult;
				return;
			}

			// Outside a restore, the payload on the purchase must equal the one the server issued
			// for this purchase.
			if (!CheckDeveloperPayload(purchase))
			{
				onBuyingProcess = false;
				Log.d(TAG, "Error purchasing. Authenticity verification failed.");
				purchaseState = PurchaseState.Init;
				return;
            }


            Log.d(TAG, "Purchase successful.Start consumong: ");

            // Consumption must succeed before the receipt is validated; mConsumeFinishedListener
            // starts that POST.
            mInAppBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    };

	/**
	 * Returns false only when no restore is running and the payloads differ; during a restore it
	 * always returns true and adopts the purchase's payload.
	 */
	boolean CheckDeveloperPayload(Purchase purchase)
	{
		String payload = purchase.getDeveloperPayload();
		Log.d(TAG, "Verifying Developer payload");

		// Example: field "p1", purchase carries "p2", isRestoring false gives false and frees the
		// purchase lock; with isRestoring true the same input gives true.
		if (!payload.equals(developerPayload) && !isRestoring)
		{
			Log.d(TAG, "Payload verification failed: ");
			onBuyingProcess = false;
			return false;
		}

		if (isRestoring)
		{
			Log.d(TAG, "Developer PayLoad Empty,Start restoring process");
			developerPayload = payload;

			// Keeps the first restored purchase; the consume listener overwrites it with the
			// consumed purchase afterwards.
			if(purchaseObj == null)
			{
				Log.d(TAG, "Purchase Object null, assigning it for restore");
				purchaseObj = purchase;
			}
		}

		return true;
	}

	 // Callback when finishing Consumption
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		// Shared by normal purchases and restores; on success it hands the consumed purchase to
		// ValidatePurchase via a new background request.
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			Log.d(TAG, "Consumption finished. Result: " + result.getResponse());

			if (mInAppBillingHelper == null)
			{
				Log.d(TAG, "Billing Helper is null on ConsumeFinishListener");
				return;
			}

			if (!isBillingSupported)
			{
				Log.d(TAG, "Billing not supported");
				return;
			}

			// On success, send the receipt to the server for validation
			if (result.isSuccess())
			{
				Log.d(TAG, "Consumption successful. Provisioning.");
				// ValidatePurchase reads token and purchase state from this object, so it must be
				// set before the request starts.
				purchaseObj = purchase;
				purchaseExecState = PurchaseExecutionState.ValidatingPurchaseReceipt;
				new DoHTTPPostRequest().execute(VALIDATE_PURCHASE_RECEIPT_URL);
			}
			else
			{
				onBuyingProcess = false;
				Log.d(TAG, "Error while consuming: " + result);
				// A failed consume leaves the item owned, so a later inventory query can pick it
				// up again.
				purchaseState = PurchaseState.Failed;
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy()
	{
		// Disposing unbinds the helper from the billing service; nulling it makes any pending
		// callback return early.
		super.onDestroy();

		// very important:
		if (mInAppBillingHelper != null)
		{
			mInAppBillingHelper.dispose();
		}
		Log.d(TAG, "Destroying shop objct");
		mInAppBillingHelper = null;
	}

	//============================================================================================================

	public String GetEntityByName(String name, JSONObject json) throws JSONException
	{
		// Value returned if parsing fails before the lookup result is assigned.
		String result = "JSONException Occured";

		try
		{
			// Example: {"developerPayload":"abc"} gives "abc"; {} gives "developerPayload Is not
			// valid ". The fallback text is non-empty, so a response without the key passes
			// onPostExecute's emptiness test.
			result = json.has(name)? json.getString(name): name + " Is not valid " ;
		}
		catch (JSONException ex)
		{
		}

		return result;
	}

	/**
	 * Used only for logging; neither request branches on the HTTP status.
	 */
	public int GetStatusCode(HttpResponse response)
	{
		return response.getStatusLine().getStatusCode();
	}

	/**
	 * Runs on the background thread; every failure returns "" so onPostExecute takes its retry
	 * branch. A body that is not JSON throws out of this method instead.
	 */
	public String GetDeveloperPayLoad(HttpPost httppost, HttpClient httpclient) throws JSONException
	{
		if (mInAppBillingHelper == null)
		{
			Log.d(TAG, "Billing Helper is null on getting DeveloperPayload");
			return "";
		}

		if (!isBillingSupported)
		{
			Log.d(TAG, "Billing not supported");
			return "";
		}

		try
		{
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("uid", userID));
			nameValuePairs.add(new BasicNameValuePair("plf", PLATFORM));
			nameValuePairs.add(new BasicNameValuePair("productId", productID));
			nameValuePairs.add(new BasicNameValuePair("gameData", gameData));
			// Form fields: uid, plf, productId, gameData, URL-encoded in the POST body.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			if (response != null)
			{
				// Any response, whatever its status code, moves the state to Wait before the body
				// is parsed.
				purchaseState = PurchaseState.Wait;
				Log.d(TAG, "Status Code: " + GetStatusCode(response));
				HttpEntity entity = response.getEntity();
				// Reads the whole body as text and then parses it as a JSON object.
				String entity_str = EntityUtils.toString(entity);
				JSONObject jsonObj = new JSONObject(entity_str);
				return GetEntityByName("developerPayload", jsonObj);
			}
			else
			{
				errorCode = ErrorCode.NotCreateDev;
				purchaseState = PurchaseState.ResultDev;
				Log.d(TAG, "POST Request failed for developer payload");
				onBuyingProcess = false;
				return "";
			}
		}
		catch (IllegalStateException ex)
		{
			Log.d(TAG, "IllegalStateException");
			errorCode = ErrorCode.NotCreateDev;
			purchaseState = PurchaseState.ResultDev;
			onBuyingProcess = false;
			return "";
		}
		catch (ClientProtocolException ex)
		{
			Log.d(TAG, "ClientProtocolException");
			errorCode = ErrorCode.NotCreateDev;
			purchaseState = PurchaseState.ResultDev;
			onBuyingProcess = false;
			return "";
		}
		catch (IOException ex)
		{
			Log.d(TAG, "IOException");
			errorCode = ErrorCode.NotCreateDev;
			purchaseState = PurchaseState.ResultDev;
			onBuyingProcess = false;
			return "";
		}
	}

	/**
	 * Sends the consumed purchase's receipt to the server; its return value is only the background
	 * task's result, which onPostExecute ignores in this state.
	 */
	public String ValidatePurchase(HttpPost httppost, HttpClient httpclient) throws JSONException
	{
		if (mInAppBillingHelper == null)
		{
			Log.d(TAG, "Billing Helper is null on Validate Purchase");
			return "";
		}

		if (!isBillingSupported)
		{
			Log.d(TAG, "Billing not supported");
			return "";
		}

		try
		{
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// purchaseObj is set by the consume listener or, during a restore, by
			// CheckDeveloperPayload.
			if(purchaseObj == null)
			{
				Log.d(TAG, "Purchase Object is null, so POST request for receipt verification can not be done");
				onBuyingProcess = false;
				return "";
			}

			// When no developer payload is known (e.g. a restored purchase), take it from the purchase object
			if(developerPayload.isEmpty())
			{
				Log.d(TAG, "Developer Payload is emply on receipt validation, assigning from purchase object");
				// During a restore the server-issued payload may be unknown, so the purchase's own
				// payload is sent instead.
				developerPayload = purchaseObj.getDeveloperPayload();
			}

			nameValuePairs.add(new BasicNameValuePair("uid", userID));
			nameValuePairs.add(new BasicNameValuePair("developerPayload", developerPayload));
			// storeResult is the purchase state number the store reported, sent as decimal text;
			// storeToken is the purchase token.
			nameValuePairs.add(new BasicNameValuePair("storeResult", Integer.toString(purchaseObj.getPurchaseState())));
			nameValuePairs.add(new BasicNameValuePair("storeToken", purchaseObj.getToken()));
			nameValuePairs.add(new BasicNameValuePair("gameData", gameData));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			if (response != null)
			{
				onBuyingProcess = false;
				// Success is recorded as soon as any response arrives, before the body is read or
				// storeCheckResult is looked at; the purchase lock is released here.
				purchaseState = PurchaseState.Success;
				Log.d(TAG, "Status Code from receipt verification: " + GetStatusCode(response));
				HttpEntity entity = response.getEntity();
				String entity_str = EntityUtils.toString(entity);
				JSONObject jsonObj = new JSONObject(entity_str);
				Log.d(TAG, "Store Check Result: " + GetEntityByName("storeCheckResult", jsonObj));

				// Ends restore mode so the next normal purchase is checked against the
				// server-issued payload again.
				if(isRestoring)
				{
					isRestoring = false;
				}

				return GetEntityByName("developerPayload", jsonObj);
			}
			else
			{
				onBuyingProcess = false;
				purchaseState = PurchaseState.Failed;
				Log.d(TAG, "Response from receipt verification null, POST request failed");
				return "POST failed for Receipt verification";
			}
		}
		catch (ClientProtocolException ex)
		{
			Log.d(TAG, "ClientProtocolException");
			// Network and protocol errors send the state back to Init without setting errorCode.
			purchaseState = PurchaseState.Init;
			onBuyingProcess = false;
			return "ClientProtocolException happened";

		}
		catch (IOException ex)
		{
			Log.d(TAG, "IOException");
			purchaseState = PurchaseState.Init;
			onBuyingProcess = false;
			return "IOException happened";
		}
		catch (IllegalStateException ex)
		{
			Log.d(TAG, "IllegalStateException");
			purchaseState = PurchaseState.Init;
			onBuyingProcess = false;
			return "IllegalStateException";
		}
	}

	//************************************************************************************************************************************************

	public static int GetPurchaseState()
	{
		// Callers get plain ints, e.g. 3 once receipt validation got a response.
		Log.d(TAG, "Getting Purchase state: " + purchaseState.getValue());
		return purchaseState.getValue();
	}

	public static int GetErrorCode()
	{
		return errorCode.getValue();
	}

	// Getting the delivery intent
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every activity result reaches here, including the store purchase screen started with
		// RC_REQUEST.
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode);

		// While the helper is missing or billing unsupported, the result is dropped and also not
		// passed to the base class.
		if (mInAppBillingHelper == null)
		{
			Log.d(TAG, "Billing Helper is null on ActivityResult");
			return;
		}

		if (!isBillingSupported)
		{
			Log.d(TAG, "Billing not supported");
			return;
		}

		// Pass on the activity result to the helper for handling
		if (!mInAppBillingHelper.handleActivityResult(requestCode, resultCode, data))
		{
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	//************************************************************************************************************************************************

	public void OpenSMSEditor(String smsMessage)
	{
		// smsto: without a number opens a compose screen with no recipient and the given body
		// prefilled.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setData(Uri.parse("smsto:" ));
		sendIntent.putExtra("sms_body", smsMessage);
		try
		{
			startActivity(sendIntent);
			Log.i("Finished sending SMS...", "");
		}
		catch (ActivityNotFoundException ex)
		{
			// When no app handles SMS, opens the store page of a messaging app instead.
			String googleMessanger = "https://play.google.com/store/apps/details?id=com.google.android.apps.messaging";
			Intent messanger = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMessanger));
			startActivity(messanger);
		}
	}

	public void OpenEMAILEditor(String EmailMessage)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		/* Fill it with Data */
		intent.setType("text/html");

		// The message is parsed as HTML so markup shows as formatted text in the mail body.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(EmailMessage));

		/* Send it off to the Activity-Chooser */
		try
		{
			// A chooser lets the user pick a mail app; if none can be started, the store page of a
			// mail app is opened.
			startActivity(Intent.createChooser(intent, "メール"));
		}
		catch (ActivityNotFoundException ex)
		{
			String gmailInstaller = "https://play.google.com/store/apps/details?id=com.google.android.gm";
			Intent emailer = new Intent(Intent.ACTION_VIEW, Uri.parse(gmailInstaller));
			startActivity(emailer);
		}
	}

	public void AppointMessageToAppointAddressMail(String address, String message)
	{
		// Same as OpenEMAILEditor but with a preset recipient, and the message is sent as plain
		// text without HTML parsing.
		Intent intent = new Intent(Intent.ACTION_SEND);
		/* Fill it with Data */
		intent.setType("text/html");

		//Email address
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		//Message
		intent.putExtra(Intent.EXTRA_TEXT, message);

		/* Send it off to the Activity-Chooser */
		try
		{
			startActivity(Intent.createChooser(intent, "メール"));
		}
		catch (ActivityNotFoundException ex)
		{
			String gmailInstaller = "https://play.google.com/store/apps/details?id=com.google.android.gm";
			Intent emailer = new Intent(Intent.ACTION_VIEW, Uri.parse(gmailInstaller));
			startActivity(emailer);
		}
	}

	public void PostLineMessage(String lineText)
	{
		// The text is converted from HTML and appended to the share link's query as is.
		Intent lineMessage = new Intent(Intent.ACTION_VIEW, Uri.parse("http://line.me/R/msg/text/?" + Html.fromHtml(lineText)));
		try
		{
			startActivity(lineMessage);
		}
		catch (ActivityNotFoundException ex)
		{
			// With no app to open the link, only a short toast is shown.
			Toast.makeText(this, "LINE紹介失敗しました", Toast.LENGTH_SHORT).show();
		}
	}

	//************************************************************************************************************************************************

	private class DoHTTPPostRequest extends AsyncTask<String, Void, String>
	{
		/**
		 * Runs the HTTP step chosen by purchaseExecState off the UI thread; both POST methods also
		 * update the shared static state.
		 */
		@Override
		protected String doInBackground(String... urls)
		{
			// Create a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient();
			// Only the first URL is used.
			HttpPost httppost = new HttpPost(urls[0]);
			// Stays the result when a method throws JSONException, which is caught below with
			// nothing else changed.
			String result = "JSONException";

			try
			{
				if (purchaseExecState == PurchaseExecutionState.GeneratingDeveloperpayload)
				{
					purchaseState = PurchaseState.Wait;
					// If GetDeveloperPayLoad throws, this assignment does not happen and
					// developerPayload keeps its earlier value.
					developerPayload = GetDeveloperPayLoad(httppost, httpclient);
					result = developerPayload;
				}
				else if (purchaseExecState == PurchaseExecutionState.OngoingPurchaseProcess)
				{
					// These states do no network work; the text only marks which branch ran.
					purchaseState = PurchaseState.Wait;
					result = "PurchaseExecutionState.OngoingPurchaseProcess";
				}
				else if (purchaseExecState == PurchaseExecutionState.ValidatingPurchaseReceipt)
				{
					result = ValidatePurchase(httppost, httpclient);
				}
				else if (purchaseExecState == PurchaseExecutionState.RestoringPurchaseProcess)
				{
					result = "PurchaseExecutionState.RestoringPurchaseProcess";
				}
				else if (purchaseExecState == PurchaseExecutionState.None)
				{
					result = "PurchaseExecutionState.None";
				}
			}
			catch (JSONException ex)
			{
			}

			return result;
		}

		/**
		 * Runs on the UI thread; only the payload state acts on the result, the others do nothing.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			if (purchaseExecState == PurchaseExecutionState.GeneratingDeveloperpayload)
			{
				// The != is a reference comparison, so only the exact string object already used
				// is treated as a repeat.
				if (!developerPayload.isEmpty() && developerPayload != previousDeveloperPayload)
				{
					previousDeveloperPayload = developerPayload;

					// If billing is unavailable here, no flow is launched and purchaseExecState
					// stays GeneratingDeveloperpayload.
					if(mInAppBillingHelper != null && isBillingSupported)
					{
						mInAppBillingHelper.launchPurchaseFlow(MainActivity.this,
								productID, RC_REQUEST, gettingPurchasedFinishedListenerEvent, developerPayload);
						// The store result then arrives through onActivityResult and
						// gettingPurchasedFinishedListenerEvent.
						purchaseExecState = PurchaseExecutionState.OngoingPurchaseProcess;
					}
				}
				else
				{
					// Example: first empty result sets 1 and retries, second sets 2 and retries,
					// third sets 3 and gives up, so there are at most three fetches.
					stepCount++;

					// Retry fetching the developer payload a limited number of times
					if(stepCount <= 2)
					{
						Log.d(TAG, "Developer payload is empty, Try again to get it");
						new DoHTTPPostRequest().execute(GENERATE_DEVELOPER_PAYLOAD_URL);
					}
					else
					{
						Log.d(TAG, "Developer Payload is empty, so give up");
						// Reset so the next purchase starts with a full retry budget.
						stepCount = 0;
					}
				}
			}
			else if (purchaseExecState == PurchaseExecutionState.OngoingPurchaseProcess)
			{

			}
			else if (purchaseExecState == PurchaseExecutionState.ValidatingPurchaseReceipt)
			{

			}
			else if (purchaseExecState == PurchaseExecutionState.RestoringPurchaseProcess)
			{

			}
			else if (purchaseExecState == PurchaseExecutionState.None)
			{

			}
		}
    }

	//============================================================================================================
	//! @brief	for groove
	public String RegisterPushNotification(String gcmSenderId) {
		// Stores the sender id in the shared settings and saves them before registering, then
		// returns whatever GcmRegister.register() yields.
		Log.v("info", "calling RegistPushNotification");
		Log.v("info", "gcmSenderId:" + gcmSenderId);
		// Relies on Global.setting, which InitializeForGroove assigns during onCreate.
		Global.setting.setGcmSenderId(gcmSenderId);
		Global.setting.saveSetting();
		return new GcmRegister().register();
	}
}
