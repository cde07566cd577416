/*
 * Connects the native billing handle iap_ to the Google Play In-app Billing version 3 service,
 * which the constructor binds. billingService_ stays null until onServiceConnected runs, and again
 * after a disconnect. Product lookups and consumption run as AsyncTasks. purchase gets a buy
 * intent on the UI thread and launches it with REQUEST, and the activity must route that result
 * back to finishPurchase. restore and purchases read owned items on the calling thread through
 * updatePurchases. All results reach native code through clear, add, succeeded and failed
 * callbacks.
 */
package nz.co.dalvara.rw;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class AndroidIap {
  /**
   * Request code for the purchase flow. RwActivity sends results with this code to finishPurchase
   * and all other results to Facebook.
   */
  public static final int REQUEST = 32;

  private static final int API_VERSION = 3;
  /**
   * These response codes double as indexes into the message tables below. Code 2 has no constant
   * of its own.
   */
  private static final int RESULT_OK = 0;
  private static final int RESULT_USER_CANCELED = 1;
  private static final int RESULT_BILLING_UNAVAILABLE = 3;
  private static final int RESULT_ITEM_UNAVAILABLE = 4;
  private static final int RESULT_DEVELOPER_ERROR = 5;
  private static final int RESULT_ERROR = 6;
  private static final int RESULT_ITEM_ALREADY_OWNED = 7;
  private static final int RESULT_ITEM_NOT_OWNED = 8;
  private static final String IN_APP_PURCHASE = "inapp";

  private long iap_;
  private Activity activity_;
  private ServiceConnection connection_;
  private IInAppBillingService billingService_;

  public AndroidIap(Activity activity) {
    activity_ = activity;
    iap_ = create();
    connection_ = new ServiceConnection() {
      @Override
      public void onServiceDisconnected(ComponentName name) {
        billingService_ = null;
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        billingService_ = IInAppBillingService.Stub.asInterface(service);
      }
    };
    // setPackage makes the bind intent explicit, which bindService requires on newer Android
    // versions.
    activity_.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), connection_, Context.BIND_AUTO_CREATE);
  }

  public long iap() {
    return iap_;
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      destroy(iap_);
    } finally {
      iap_ = 0;
      super.finalize();
    }
  }

  /**
   * Nulling connection_ makes a second unbind do nothing. billingService_ keeps its last value.
   */
  public void unbind() {
    if (connection_ != null) {
      activity_.unbindService(connection_);
      connection_ = null;
    }
  }

  private class ProductsTask extends AsyncTask<String[], Void, Bundle> {
    @Override
    protected Bundle doInBackground(String[]... skus) {
      try {
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(skus[0])));
        return billingService_.getSkuDetails(API_VERSION, activity_.getPackageName(), IN_APP_PURCHASE, query);
      } catch (Exception ex) {
        return new Bundle();
      }
    }

    @Override
    protected void onPostExecute(Bundle results) {
      // The native product list is reset before each result is parsed, with
      // RESULT_ITEM_UNAVAILABLE passed as its failResult argument.
      clearProducts(iap_, RESULT_ITEM_UNAVAILABLE);
      try {
        // With an empty Bundle, getInt returns 0, which equals RESULT_OK. DETAILS_LIST is then
        // null, so products.size() throws and the catch reports productsFailed.
        int response = results.getInt("RESPONSE_CODE");
        if (response == RESULT_OK) {
          ArrayList<String> products = results.getStringArrayList("DETAILS_LIST");
          // Each entry is a JSON string. A missing field throws, skips the remaining entries and
          // reports productsFailed after any addProduct calls already made.
          for (int i = 0; i < products.size(); i++) {
            JSONObject objProduct = new JSONObject(products.get(i));
            String productId = objProduct.getString("productId");
            String type = objProduct.getString("type");
            String title = objProduct.getString("title");
            String description = objProduct.getString("description");
            String price = objProduct.getString("price");
            addProduct(iap_, productId, type, title, description, price);
          }
          productsSucceeded(iap_);
        } else {
          productsFailed(iap_);
        }
      } catch (Exception ex) {
        Log.e("Red Wizard", "Parsing products result failed", ex);
        productsFailed(iap_);
      }
    }
  }

  public boolean products(final String[] skus) {
    // The AsyncTask is created and executed on the UI thread. This method always returns true.
    activity_.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        new ProductsTask().execute(skus);
      }
    });
    return true;
  }

  public boolean restore() {
    // restore and purchases run the same query and differ only in which native callbacks they
    // fire. Both run on the caller's thread.
    if (updatePurchases()) {
      restoreSucceeded(iap_);
    } else {
      restoreFailed(iap_);
    }
    return true;
  }

  public boolean purchases() {
    if (updatePurchases()) {
      purchasesSucceeded(iap_);
    } else {
      purchasesFailed(iap_);
    }
    return true;
  }

  public boolean purchase(final String sku, final String payload) {
    // Returns false until the billing service has connected.
    if (billingService_ != null) {
      activity_.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            Bundle buyIntentBundle = billingService_.getBuyIntent(API_VERSION, activity_.getPackageName(), sku, IN_APP_PURCHASE, payload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == RESULT_OK) {
              PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
              // The purchase outcome arrives later in the activity's onActivityResult with request
              // code REQUEST.
              activity_.startIntentSenderForResult(
                     pendingIntent.getIntentSender(),
                     REQUEST,
                     new Intent(),
                     0,
                     0,
                     0
              );
            } else {
              Log.e("Red Wizard", "Getting buy intent failed - response=" + responseToString(response));
              purchaseFailed(iap_, responseToMessage(response));
            }
          } catch (Exception ex) {
            Log.e("Red Wizard", "Starting purchase intent failed", ex);
            purchaseFailed(iap_, "Unexpected error starting purchase");
          }
        }
      });
      return true;
    }
    return false;
  }

  public void finishPurchase(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST) {
      // The extra is read before resultCode is checked, so data must be non-null for any result
      // carrying this request code.
      String jsonData = data.getStringExtra("INAPP_PURCHASE_DATA");
      if (resultCode == Activity.RESULT_OK) {
        try {
          JSONObject objPurchase = new JSONObject(jsonData);
          String orderId = objPurchase.getString("orderId");
          String productId = objPurchase.getString("productId");
          // developerPayload may be absent and defaults to an empty string. The other fields are
          // required, and a missing one is reported as a failed purchase.
          String developerPayload = objPurchase.optString("developerPayload", "");
          String purchaseToken = objPurchase.getString("purchaseToken");
          int purchaseState = objPurchase.getInt("purchaseState");
          purchaseSucceeded(iap_, orderId, productId, developerPayload, purchaseToken, purchaseState);
        } catch (Exception ex) {
          Log.e("Red Wizard", "Parsing purchase result failed", ex);
          purchaseFailed(iap_, "Unexpected error processing purchase");
        }
      } else {
        // Every result code other than Activity.RESULT_OK is reported as a cancellation.
        Log.e("Red Wizard", "Purchase cancelled");
        purchaseCancelled(iap_);
      }
    } else {
      Log.e("Red Wizard", "Purchase received non request result");
      purchaseFailed(iap_, "Unexpected request received for purchase");
    }
  }

  private class ConsumeTask extends AsyncTask<String, Void, Integer> {
    @Override
    protected Integer doInBackground(String... token) {
      try {
        // Returns the service's response code. An exception, including a null service, becomes
        // RESULT_ERROR so onPostExecute reports consumeFailed.
        return billingService_.consumePurchase(API_VERSION, activity_.getPackageName(), token[0]);
      } catch (Exception ex) {
        Log.e("Red Wizard", "Consuming purchase failed", ex);
        return RESULT_ERROR;
      }
    }

    @Override
    protected void onPostExecute(Integer response) {
      if (response == RESULT_OK) {
        consumeSucceeded(iap_);
      } else {
        Log.e("Red Wizard", "Consuming purchase failed, response=" + responseToString(response));
        consumeFailed(iap_);
      }
    }
  }

  public boolean consume(String token) {
    new ConsumeTask().execute(token);
    return true;
  }

  private boolean updatePurchases() {
    // The native purchase list is reset with RESULT_ITEM_NOT_OWNED before any pages are read.
    clearPurchases(iap_, RESULT_ITEM_NOT_OWNED);
    try {
      String continuationToken = null;
      boolean done = false;
      Bundle owned = billingService_.getPurchases(API_VERSION, activity_.getPackageName(), IN_APP_PURCHASE, continuationToken);
      int response = owned.getInt("RESPONSE_CODE");
      // Reads purchases page by page. The loop stops when a page has no continuation token or a
      // response is not OK. A non-OK response ends the loop without an exception, so the method
      // still returns true with the purchases added so far.
      while (response == RESULT_OK && !done) {
        ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        for (int i = 0; i < purchaseData.size(); i++) {
          try {
            JSONObject objPurchase = new JSONObject(purchaseData.get(i));
            String orderId = objPurchase.getString("orderId");
            String productId = objPurchase.getString("productId");
            String developerPayload = objPurchase.optString("developerPayload", "");
            String purchaseToken = objPurchase.getString("purchaseToken");
            int purchaseState = objPurchase.getInt("purchaseState");
            addPurchase(iap_, orderId, productId, developerPayload, purchaseToken, purchaseState);
          } catch (Exception ex) {
            // Purchases that cannot be parsed are skipped
          }
        }
        continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        // A missing continuation token means the last page has been read.
        done = continuationToken == null;
        if (continuationToken != null) {
          owned = billingService_.getPurchases(API_VERSION, activity_.getPackageName(), IN_APP_PURCHASE, continuationToken);
          response = owned.getInt("RESPONSE_CODE");
        }
      }
      return true;
    } catch (Exception ex) {
      Log.e("Red Wizard", "Parsing purchases result failed", ex);
      // Exceptions such as a null service or a missing purchase list return false, so the caller
      // fires its failure callback.
      return false;
    }
  }

  /**
   * Maps a response code to user-facing text. For example, 4 gives "Item is unavailable", and
   * anything outside 0 to 8, such as -1, gives "??".
   */
  private String responseToMessage(int response) {
    String[] MESSAGES = {
            "Successful",
            "Cancelled by user",
            "Unknown error (2)",
            "Billing is unavailable",
            "Item is unavailable",
            "Billing is not configured correctly",
            "Other error",
            "Item is already owned",
            "Item is not owned"
    };
    return (response >= RESULT_OK && response <= RESULT_ITEM_NOT_OWNED) ? MESSAGES[response] : "??";
  }

  /**
   * Maps a response code to its constant name for logging, with the same 0 to 8 range and "??"
   * fallback as responseToMessage.
   */
  private String responseToString(int response) {
    String[] RESPONSES = {
            "OK",
            "USER_CANCELED",
            "?? (2)",
            "BILLING_UNAVAILABLE",
            "ITEM_UNAVAILABLE",
            "DEVELOPER_ERROR",
            "ERROR",
            "ITEM_ALREADY_OWNED",
            "ITEM_NOT_OWNED"
    };
    return (response >= RESULT_OK && response <= RESULT_ITEM_NOT_OWNED) ? RESPONSES[response] : "??";
  }

  // Natives
  private native void purchaseCancelled(long iap);
  private native void purchaseSucceeded(long iap, String orderId, String productId, String developerPayload, String purchaseToken, int purchaseState);
  private native void purchaseFailed(long iap, String errorMessage);

  private native void consumeFailed(long iap);
  private native void consumeSucceeded(long iap);

  private native void purchasesSucceeded(long iap);
  private native void purchasesFailed(long iap);
  private native void addPurchase(long iap, String orderId, String productId, String developerPayload, String purchaseToken, int purchaseState);
  private native void clearPurchases(long iap, int failResult);

  private native void restoreFailed(long iap);
  private native void restoreSucceeded(long iap);

  private native void productsSucceeded(long iap);
  private native void productsFailed(long iap);
  private native void addProduct(long iap, String productId, String type, String title, String description, String price);
  private native void clearProducts(long iap, int failResult);

  private native long create();
  private native void destroy(long iap);
}
