/*
 * Holds one ordered product and converts it into the map that eMMaOrder nests in its products
 * array.
 */
package com.solvalio.android;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class eMMaProduct
{
	private String								productId;							
	private String								productName;							
	private String								price;
	private String								qty;
	
	Map<String, String>							extras ;
	
	eMMaProduct (String id, String name, float price, float qty, Map<String, String> extras)
	{
		productId = id;
		productName = name;
		// Price and quantity are kept as Float.toString text, so 2f becomes "2.0".
		this.price = Float.toString(price);
		this.qty = Float.toString(qty);
		this.extras = extras;
	}
	
	Map<String,Object> toMap()
	{
		Map<String,Object> prod = new HashMap<String,Object>();
		prod.put("product_name", productName);
		prod.put("product_id", productId);
		prod.put("quantity", qty);
		prod.put("price",price);
		
		// The extras key appears only when a map was given.
		if (extras != null)
		{
			prod.put("extras", new JSONObject(extras));
		}
		
		return prod;
	}
}
