// Stand-in for Google Play's in-app billing, a billing service that is not rebuilt here:
// the store's buy screen (this Activity) and its list of owned purchases.
// It answers unpaid: the buy screen finishes cancelled and the store owns nothing.
// Only tests set paid: the buy screen then sells the product, and the store owns it until it is consumed.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayStore extends Activity
{
	public static final String EXTRA_PRODUCT_ID = "productId";
	public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";
	public static final String EXTRA_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_ITEM_NOT_OWNED = 8;

	public static boolean paid = false;

	// Owned purchases, as JSON, by purchase token
	private static final Map<String, String> owned = new LinkedHashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!paid)
		{
			setResult(Activity.RESULT_CANCELED);
		}
		else
		{
			String token = UUID.randomUUID().toString();
			Map<String, Object> purchase = new HashMap<String, Object>();
			purchase.put("productId", getIntent().getStringExtra(EXTRA_PRODUCT_ID));
			purchase.put("developerPayload", getIntent().getStringExtra(EXTRA_DEVELOPER_PAYLOAD));
			purchase.put("purchaseToken", token);
			purchase.put("purchaseState", 0);
			String purchaseJson = new JSONObject(purchase).toString();
			synchronized (owned)
			{
				owned.put(token, purchaseJson);
			}
			setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_PURCHASE_DATA, purchaseJson));
		}
		finish();
	}

	public static List<String> getPurchases()
	{
		synchronized (owned)
		{
			return new ArrayList<String>(owned.values());
		}
	}

	public static int consumePurchase(String token)
	{
		synchronized (owned)
		{
			return owned.remove(token) == null ? RESPONSE_ITEM_NOT_OWNED : RESPONSE_OK;
		}
	}
}
