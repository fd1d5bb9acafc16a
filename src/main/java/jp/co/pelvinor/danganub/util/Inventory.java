package jp.co.pelvinor.danganub.util;

import java.util.ArrayList;
import java.util.List;

// The purchases the store says this user owns and has not consumed
public class Inventory
{
	private final List<Purchase> purchases;

	Inventory(List<Purchase> purchases)
	{
		this.purchases = purchases;
	}

	public List<String> getAllOwnedSkus()
	{
		List<String> skus = new ArrayList<String>();
		for (Purchase purchase : purchases)
		{
			skus.add(purchase.getSku());
		}
		return skus;
	}

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(purchases);
	}
}
