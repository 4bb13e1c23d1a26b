/*
 * Holds one purchase order with its products and turns it into the key-value map sent with the
 * order, nesting each product's map as a JSON object inside a products array.
 */
package com.solvalio.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class eMMaOrder
{
	
	private String 						currency;
	private String 						coupon;
	private String 						orderId;
	private String 						customerId;
	private String 						totalPrice;
	private ArrayList<eMMaProduct> 		products;
	private Map<String, String>			extras;
	
	/**
	 * totalPrice is kept as text through Float.toString, so 19.9f becomes "19.9"; a null
	 * currencyCode falls back to EUR.
	 */
	eMMaOrder (String orderId, String customerId, float totalPrice, String currencyCode, String coupon, Map<String, String> extradata)
	{
		this.orderId = orderId;
		this.customerId = customerId;
		this.totalPrice = Float.toString(totalPrice);
		this.coupon = coupon;
		this.extras = extradata;
		currency = currencyCode;
		if (currency == null)
		{
			currency = "EUR";
		}
		products = new ArrayList<eMMaProduct>();
	}
	
	/**
	 * The arguments reach eMMaProduct in a different order: here qty comes before price, there
	 * price comes before qty.
	 */
	void addProduct (String productId, String name, float qty, float price, Map<String, String> extras)
	{

		eMMaProduct product = new eMMaProduct(productId, name, price, qty, extras);
		products.add(product);
	}
	
	/**
	 * Unlike the constructor, this applies no EUR fallback, so a null currency stays null.
	 */
	void setCurrency(String currency)
	{
		this.currency = currency;
	}
	
	Map<String,Object> toMap()
	{

		ArrayList<JSONObject> prods = new ArrayList<JSONObject>();
		
		for (eMMaProduct ep : products)
		{
			JSONObject json = new JSONObject(ep.toMap());
			prods.add(json);
		}
		
		Map<String,Object> orderDic = new HashMap<String,Object>();
		orderDic.put("orderid", orderId);
		// A missing customer ID, coupon or extras map is left out of the map rather than stored as
		// null; orderid, price, currency and products are always present.
		if (customerId != null)
		{
			orderDic.put("customerid",customerId);
		}
		orderDic.put("price", totalPrice);
		orderDic.put("emma_currency_code", currency);
		orderDic.put("products", new JSONArray(prods));
				
		if (coupon != null)
		{
			orderDic.put("cupon", coupon);
		}
		
		if (extras != null)
		{
			orderDic.put("extras", new JSONObject(extras));
		}
		return orderDic;
	}
}
