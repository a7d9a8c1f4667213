/*
 * Holds one product description parsed from a JSON string, keeping the raw text and the item type
 * alongside it.
 */
package kr.eltaria.coder;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String productId;
	String type;
	String price;
	String title;
	String description;
	String json;
	String itemType;

	/**
	 * Uses "inapp" as the item type.
	 */
	private SkuDetails(String json) throws JSONException {
		this("inapp", json);
	}

	public SkuDetails(String purchaseType, String jsonSource)
			throws JSONException {
		itemType = purchaseType;
		json = jsonSource;
		// Malformed JSON throws JSONException out of the constructor; optString gives an empty
		// string for a missing key, so no field below is null.
		JSONObject jsonObject = new JSONObject(json);
		productId = jsonObject.optString("productId");
		type = jsonObject.optString("type");
		price = jsonObject.optString("price");
		title = jsonObject.optString("title");
		description = jsonObject.optString("description");
	}

	public final String getProductId() {
		return productId;
	}

	private String getType() {
		return type;
	}

	private String getPrice() {
		return price;
	}

	private String getTitle() {
		return title;
	}

	private String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		// Prints the raw JSON rather than the parsed fields.
		return "SkuDetails:" + json;
	}
}
