package jp.co.pelvinor.danganub.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.vending.billing.PlayStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

// In-app billing helper: sets up billing, asks the store what is owned, starts the buy screen and consumes purchases
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	// The purchase flow under way: its request code and the listener waiting for its result
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey)
	{
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	// Asks the store for the owned purchases off the main thread; the listener is called on the main thread
	public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener)
	{
		new AsyncTask<Void, Void, Inventory>()
		{
			@Override
			protected Inventory doInBackground(Void... params)
			{
				List<Purchase> purchases = new ArrayList<Purchase>();
				try
				{
					for (String purchaseJson : PlayStore.getPurchases())
					{
						purchases.add(new Purchase(purchaseJson));
					}
				}
				catch (JSONException ex)
				{
					return null;
				}
				return new Inventory(purchases);
			}

			@Override
			protected void onPostExecute(Inventory inventory)
			{
				if (inventory == null)
				{
					listener.onQueryInventoryFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				}
				else
				{
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
				}
			}
		}.execute();
	}

	// Starts the store's buy screen; its answer comes back through handleActivityResult
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload)
	{
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		Intent buyIntent = new Intent(activity, PlayStore.class);
		buyIntent.putExtra(PlayStore.EXTRA_PRODUCT_ID, sku);
		buyIntent.putExtra(PlayStore.EXTRA_DEVELOPER_PAYLOAD, developerPayload);
		activity.startActivityForResult(buyIntent, requestCode);
	}

	// Returns true when the result is the purchase flow's, and hands it to the purchase listener
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode || mPurchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (resultCode == Activity.RESULT_CANCELED)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}

		String purchaseJson = data == null ? null : data.getStringExtra(PlayStore.EXTRA_PURCHASE_DATA);
		try
		{
			if (resultCode == Activity.RESULT_OK && purchaseJson != null)
			{
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseJson));
				return true;
			}
		}
		catch (JSONException ex)
		{
		}
		listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to read purchase data."), null);
		return true;
	}

	// Consumes the purchase at the store off the main thread; the listener is called on the main thread
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		new AsyncTask<Void, Void, Integer>()
		{
			@Override
			protected Integer doInBackground(Void... params)
			{
				return PlayStore.consumePurchase(purchase.getToken());
			}

			@Override
			protected void onPostExecute(Integer response)
			{
				listener.onConsumeFinished(purchase, new IabResult(response, "Consuming " + purchase.getSku()));
			}
		}.execute();
	}

	public void dispose()
	{
		mPurchaseListener = null;
	}
}
