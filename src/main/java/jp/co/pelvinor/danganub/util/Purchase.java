/*
 * Parses one store purchase JSON object into fixed fields; the constructor throws JSONException
 * when the text is not a JSON object or productId, purchaseToken or purchaseState is absent.
 */
package jp.co.pelvinor.danganub.util;

import org.json.JSONException;
import org.json.JSONObject;

// One purchase, read from the store's purchase JSON
public class Purchase
{
	private final String sku;
	private final String developerPayload;
	private final String token;
	private final int purchaseState;

	public Purchase(String purchaseJson) throws JSONException
	{
		JSONObject json = new JSONObject(purchaseJson);
		sku = json.getString("productId");
		// optString gives an empty payload instead of throwing when the key is absent.
		developerPayload = json.optString("developerPayload");
		token = json.getString("purchaseToken");
		purchaseState = json.getInt("purchaseState");
	}

	public String getSku()
	{
		return sku;
	}

	public String getDeveloperPayload()
	{
		return developerPayload;
	}

	public String getToken()
	{
		return token;
	}

	public int getPurchaseState()
	{
		return purchaseState;
	}
}
