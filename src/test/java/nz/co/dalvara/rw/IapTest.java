/*
 * Tests the game's in-app billing wrapper against an in-memory store that Robolectric hands back
 * when the game binds the billing service. The store lists gold and gems before each launch. Tests
 * give it owned purchases by paying on the store directly, then read the wrapper's reports to the
 * engine through Engine.calls. AsyncTasks run on the calling thread, so each call's store work is
 * done when the call returns.
 */
package nz.co.dalvara.rw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStore;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IapTest {
  private Application app;
  private InAppBillingStore store;

  @Before
  public void listProducts() throws JSONException {
    app = RuntimeEnvironment.getApplication();
    store = new InAppBillingStore(app);
    store.list("gold", "inapp", "Gold", "A bag of gold", "$1.00");
    store.list("gems", "inapp", "Gems", "A box of gems", "$2.00");
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  // Launches the game, with the store bound when there is one.
  private AndroidIap launch(InAppBillingStore bound) {
    if (bound != null) {
      // Registers this store for the billing BIND intent aimed at the Play Store package. With
      // null, nothing is registered for that intent, and every call then fails, as in the test
      // below.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
          new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
          new ComponentName("com.android.vending", "InAppBillingService"), bound);
    }
    RwActivity activity = Robolectric.buildActivity(RwActivity.class).setup().get();
    // Lets the main looper deliver what the binding posted before the wrapper is used.
    shadowOf(Looper.getMainLooper()).idle();
    return ReflectionHelpers.getField(activity, "iap");
  }

  @Test
  public void productsListsWhatTheStoreSells() {
    AndroidIap iap = launch(store);
    // silver isn't listed, so the store leaves it out: only gold and gems are added, in the order
    // asked, and products returns true.
    assertTrue(iap.products(new String[] {"gold", "gems", "silver"}));
    assertEquals(Arrays.asList("clearProducts 4", "addProduct gold inapp Gold A bag of gold $1.00",
        "addProduct gems inapp Gems A box of gems $2.00", "productsSucceeded"), Engine.calls("AndroidIap", iap.iap()));
  }

  @Test
  public void withoutAStoreEveryCallFails() {
    AndroidIap iap = launch(null);
    iap.products(new String[] {"gold"});
    // Without a store, purchase fails at once and reports nothing.
    assertFalse(iap.purchase("gold", "p"));
    iap.consume("t");
    // purchases and restore report without waiting for the looper, which is why their lines come
    // before those of products, even though products was called first.
    iap.purchases();
    iap.restore();
    // The tasks' answers come last, from the main looper.
    assertEquals(Arrays.asList("clearPurchases 8", "purchasesFailed", "clearPurchases 8", "restoreFailed", "clearProducts 4",
        "productsFailed", "consumeFailed"), Engine.calls("AndroidIap", iap.iap()));
  }

  @Test
  public void purchaseStartsTheBuyIntentAndItsResultReachesTheGame() throws JSONException {
    AndroidIap iap = launch(store);
    RwActivity activity = ReflectionHelpers.getField(iap, "activity_");
    assertTrue(iap.purchase("gold", "level 3"));
    // The buy intent is started for result under the wrapper's request code.
    assertEquals(AndroidIap.REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    // Makes the store own gold as order.1 with token gold.token.1, and returns the purchase data
    // that the buy flow carries back.
    String data = store.pay("gold", "level 3");
    activity.onActivityResult(AndroidIap.REQUEST, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", data));
    // Data that isn't valid JSON is reported as a failed purchase; a cancelled result is reported
    // as purchaseCancelled.
    activity.onActivityResult(AndroidIap.REQUEST, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{"));
    activity.onActivityResult(AndroidIap.REQUEST, Activity.RESULT_CANCELED, new Intent());
    // silver isn't listed, so the store answers item unavailable; gold is owned since the payment
    // above, so the store answers already owned. Each becomes purchaseFailed with its message.
    iap.purchase("silver", "");
    iap.purchase("gold", "");
    assertEquals(Arrays.asList("purchaseSucceeded order.1 gold level 3 gold.token.1 0",
        "purchaseFailed Unexpected error processing purchase", "purchaseCancelled", "purchaseFailed Item is unavailable",
        "purchaseFailed Item is already owned"), Engine.calls("AndroidIap", iap.iap()));
  }

  @Test
  public void consumeUsesUpAnOwnedPurchaseOnce() throws JSONException {
    AndroidIap iap = launch(store);
    store.pay("gold", "");
    // The first consume finds gold.token.1 and removes gold from what the store owns; the second
    // finds nothing and gets not owned.
    iap.consume("gold.token.1");
    iap.consume("gold.token.1");
    assertEquals(Arrays.asList("consumeSucceeded", "consumeFailed"), Engine.calls("AndroidIap", iap.iap()));
  }

  @Test
  public void purchasesAndRestoreFollowEveryPage() throws JSONException {
    // A store that answers one purchase a page, with the next page's token.
    InAppBillingStore paging = new InAppBillingStore(app) {
      @Override
      public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Fetches every purchase the base store owns, whatever the token, so that this override
        // can cut one page from them.
        Bundle all = super.getPurchases(apiVersion, packageName, type, null);
        ArrayList<String> data = all.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        // A null token asks for the first page; later tokens are the page index.
        int page = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        all.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(data.subList(page, page + 1)));
        // Two purchases give pages 0 and 1: page 0 carries token "1", and page 1 carries null,
        // which ends the paging.
        all.putString("INAPP_CONTINUATION_TOKEN", page + 1 < data.size() ? String.valueOf(page + 1) : null);
        return all;
      }
    };
    paging.pay("gold", "a");
    paging.pay("gems", "b");
    AndroidIap iap = launch(paging);
    iap.purchases();
    iap.restore();
    String owned = "addPurchase order.1 gold a gold.token.1 0, addPurchase order.2 gems b gems.token.2 0";
    // Both passes list both purchases in order, so the wrapper followed the token to the second
    // page each time.
    assertEquals("[clearPurchases 8, " + owned + ", purchasesSucceeded, clearPurchases 8, " + owned + ", restoreSucceeded]",
        Engine.calls("AndroidIap", iap.iap()).toString());
  }
}
