// Stand-in for the store's billing service (what Android binds for
// com.android.vending.billing.InAppBillingService.BIND), which can't be had here. It keeps its state in
// memory and answers unpaid: it lists no product and owns nothing until a caller lists or pays for one.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buying takes a direct pay() call: getBuyIntent only wraps a PendingIntent, and pay() records
 * ownership and the purchase data that getPurchases lists and consumePurchase clears by token.
 * Unlike Google's service, this stub ignores apiVersion, packageName, type and continuationToken.
 * Its getPurchases returns only INAPP_PURCHASE_DATA_LIST, with no item or signature lists.
 */
public class InAppBillingStore extends IInAppBillingService.Stub {
  private static final int RESULT_OK = 0;
  private static final int RESULT_ITEM_UNAVAILABLE = 4;
  private static final int RESULT_ITEM_ALREADY_OWNED = 7;
  private static final int RESULT_ITEM_NOT_OWNED = 8;

  private Context context_;
  private Map<String, String> products_ = new LinkedHashMap<String, String>();
  private Map<String, JSONObject> owned_ = new LinkedHashMap<String, JSONObject>();
  private int orders_;

  public InAppBillingStore(Context context) {
    context_ = context;
  }

  public void list(String productId, String type, String title, String description, String price) throws JSONException {
    JSONObject product = new JSONObject().put("productId", productId).put("type", type).put("title", title)
        .put("description", description).put("price", price);
    products_.put(productId, product.toString());
  }

  // Pays for a product: the store owns it from then on. Returns its purchase data.
  public String pay(String productId, String developerPayload) throws JSONException {
    orders_++;
    JSONObject purchase = new JSONObject().put("orderId", "order." + orders_).put("productId", productId)
        .put("developerPayload", developerPayload).put("purchaseToken", productId + ".token." + orders_)
        .put("purchaseState", 0);
    owned_.put(productId, purchase);
    return purchase.toString();
  }

  @Override
  public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
    ArrayList<String> details = new ArrayList<String>();
    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
      if (products_.containsKey(sku)) {
        details.add(products_.get(sku));
      }
    }
    Bundle result = response(RESULT_OK);
    result.putStringArrayList("DETAILS_LIST", details);
    return result;
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    if (!products_.containsKey(sku)) {
      return response(RESULT_ITEM_UNAVAILABLE);
    }
    if (owned_.containsKey(sku)) {
      return response(RESULT_ITEM_ALREADY_OWNED);
    }
    Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku)
        .putExtra("developerPayload", developerPayload);
    Bundle result = response(RESULT_OK);
    result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context_, 0, buy, PendingIntent.FLAG_IMMUTABLE));
    return result;
  }

  @Override
  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    Bundle result = response(RESULT_OK);
    ArrayList<String> purchases = new ArrayList<String>();
    for (JSONObject purchase : owned_.values()) {
      purchases.add(purchase.toString());
    }
    result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
    return result;
  }

  @Override
  public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    for (JSONObject purchase : owned_.values()) {
      if (purchase.optString("purchaseToken").equals(purchaseToken)) {
        owned_.remove(purchase.optString("productId"));
        return RESULT_OK;
      }
    }
    return RESULT_ITEM_NOT_OWNED;
  }

  private static Bundle response(int code) {
    Bundle result = new Bundle();
    result.putInt("RESPONSE_CODE", code);
    return result;
  }
}
