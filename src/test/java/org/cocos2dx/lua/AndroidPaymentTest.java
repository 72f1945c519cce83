/*
 * Drives AndroidPayment through the billing states a device can be in, and checks which calls
 * reach Lua (read through LuaBridgeTest.lua()) and which toasts appear. Billing results are fed in
 * by calling the update listener and the helper's callbacks directly, because no real billing
 * client answers under Robolectric. The tests set static fields such as curProductID,
 * readyToLanuchPurchase and mHelper. stopGame puts readyToLanuchPurchase back to true after each
 * test.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.util.IabHelper;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidPaymentTest extends LuaBridgeTest {

    /**
     * Purchase JSON template: %s is the product id, %d the purchase state, and %1$s reuses the
     * product id, so the token for "gold_1" is "tok-gold_1". The account id "order-7" matches the
     * payload that toBuy is given.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"%s\",\"purchaseState\":%d,"
            + "\"purchaseToken\":\"tok-%1$s\",\"obfuscatedAccountId\":\"order-7\"}";

    @Test
    public void billingUnavailableRefusesProductsAndPurchases() {
        // No store service is registered here, so initIabHelp posts nothing to Lua and
        // isGooglePlayReady stays false.
        AndroidPayment.initIabHelp();
        assertEquals(Collections.emptyList(), lua());
        assertFalse(AndroidPayment.isGooglePlayReady);

        // Unready billing answers the product query SERVICE_DISCONNECTED: no product list reaches Lua.
        AndroidPayment.requestForProducts("gold_1,vip_sub");
        assertEquals(Collections.emptyList(), lua());
        // The comma-separated argument is still split into skuList, in order, even though no
        // product answer comes back.
        assertEquals(Arrays.asList("gold_1", "vip_sub"), AndroidPayment.skuList);

        // Buying while billing is not ready fails at once: Lua gets googlePayFailed("err") and the
        // toast shows the purchase_fail string.
        AndroidPayment.toBuy("gold_1", "order-7");
        assertEquals(Collections.singletonList("paymentManager_android_googlePayFailed(err)"), lua());
        assertEquals(activity.getString(and.onemt.war.ar.R.string.purchase_fail), ShadowToast.getTextOfLatestToast());

        // A channel read from the settings is a new String, not the literal "ar".
        System.setProperty("org.cocos2dx.lua.channel", new String("ko_android"));
        // The game is relaunched after the channel property changes, and the checks that follow
        // expect the other channel to be in effect: encodeKV gains a fixed prefix, and the failure
        // toast switches to purchase_fail_en.
        restartGame(new Intent());
        assertTrue(AndroidPayment.encodeKV.startsWith("86f82T"));
        AndroidPayment.toBuy("gold_1", "order-7");
        assertEquals(Collections.singletonList("paymentManager_android_googlePayFailed(err)"), lua());
        assertEquals(activity.getString(and.onemt.war.ar.R.string.purchase_fail_en), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readyAndDisconnectedReachLua() {
        // The store app is present but its service gives no binder: setup fails, then the connection drops.
        ComponentName store = new ComponentName("com.android.vending", "InAppBillingService");
        // The store component and an intent filter for the billing BIND action let bindService
        // find a service, but nothing supplies a binder, so setup never reports success.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(store,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        AndroidPayment.initIabHelp();
        assertEquals(Collections.emptyList(), lua());
        // Each bound connection is told that the service went away, which the listener is expected
        // to forward to Lua as onBillingServiceDisconnected.
        for (ServiceConnection connection : shadowOf(activity.getApplication()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(store);
        }
        assertEquals(Collections.singletonList("paymentManager_android_onBillingServiceDisconnected()"), lua());

        // The test's own call stands for an OK setup; a later initIabHelp answers at once.
        AndroidPayment.mBillingUpdateListener.onBillingClientSetupFinished(true);
        AndroidPayment.initIabHelp();
        // There are two calls: one comes from the setup callback itself, and one from the second
        // initIabHelp, which finds billing already ready.
        assertEquals(Arrays.asList("paymentManager_android_callBackStartToPost()",
                "paymentManager_android_callBackStartToPost()"), lua());
    }

    @Test
    public void productListAndPurchaseResultsReachLua() throws Exception {
        // onSkuDetailsResponse turns the list into one Lua call. Its argument is a JSON object
        // keyed by product id, and each value is itself a JSON string of price fields.
        SkuDetails gold = new SkuDetails("{\"productId\":\"gold_1\",\"type\":\"inapp\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        AndroidPayment.mBillingUpdateListener.onSkuDetailsResponse(Collections.singletonList(gold));
        String list = lua().get(0);
        assertTrue(list, list.startsWith("paymentManager_android_reqListCallBack("));
        // The value under "gold_1" is a string, so it is parsed a second time to read the price,
        // micros and currency.
        JSONObject price = new JSONObject(arg(list).getString("gold_1"));
        assertEquals("$0.99", price.getString("price"));
        assertEquals(990000, price.getLong("price_amount_micros"));
        assertEquals("USD", price.getString("price_currency_code"));

        // The billing client's purchase results, given by the test's own call.
        AndroidPayment.curProductID = "gold_1";
        // This is set false as if a purchase were open; an OK result is expected to set it back to
        // true.
        AndroidPayment.readyToLanuchPurchase = false;
        // An OK result with one purchase in state 0 is expected to give a payCallBack. Its JSON
        // carries the orderId, the account id under the name developPayload, and the signature
        // passed to the Purchase constructor.
        AndroidPayment.mHelper.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                new ArrayList<>(Collections.singletonList(new Purchase(String.format(PURCHASE, "gold_1", 0), "sig"))));
        String paid = lua().get(0);
        JSONObject item = arg(paid);
        assertTrue(paid.startsWith("paymentManager_android_payCallBack("));
        assertEquals("GPA.1", item.getString("orderId"));
        assertEquals("order-7", item.getString("developPayload"));
        assertEquals("sig", item.getString("signature"));
        assertTrue(AndroidPayment.readyToLanuchPurchase);

        // A cancel with a null purchase list reports purchaseFailed with curProductID, here
        // "gold_1".
        AndroidPayment.mHelper.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals(Collections.singletonList("paymentManager_android_purchaseFailed(gold_1)"), lua());
    }

    @Test
    public void postBackToConsumeConsumesPurchasedItemsAndPurchaseFailReopens() throws JSONException {
        // done records, in call order, which helper method each purchase reached, so routing can
        // be checked without a billing client.
        final List<String> done = new ArrayList<>();
        // Replaces the static mHelper with a recording helper for the rest of this test.
        AndroidPayment.mHelper = new IabHelper() {
            @Override
            public void consumeAsync(Purchase purchase) {
                done.add("consume " + purchase.getPurchaseToken());
            }

            @Override
            public void acknowledgePurchase(Purchase purchase) {
                done.add("acknowledge " + purchase.getPurchaseToken());
            }
        };
        // With the PURCHASE template, gold_1 in state 0 is expected to be consumed and vip_sub in
        // state 0 only acknowledged. gold_2 in state 4 reaches neither method. A body without
        // originalJson, and text that is not JSON, make no helper call and no Lua call, and no
        // exception escapes.
        AndroidPayment.postBackToConsume(transaction("gold_1", 0));
        AndroidPayment.postBackToConsume(transaction("vip_sub", 0));
        AndroidPayment.postBackToConsume(transaction("gold_2", 4));
        AndroidPayment.postBackToConsume("{\"signature\":\"sig\"}");
        AndroidPayment.postBackToConsume("not json");
        assertEquals(Collections.emptyList(), lua());
        assertEquals(Arrays.asList("consume tok-gold_1", "acknowledge tok-vip_sub"), done);

        AndroidPayment.readyToLanuchPurchase = false;
        // purchaseFail reopens purchasing and passes its argument unchanged into googlePayFailed.
        AndroidPayment.purchaseFail("cancel");
        assertTrue(AndroidPayment.readyToLanuchPurchase);
        assertEquals(Collections.singletonList("paymentManager_android_googlePayFailed(cancel)"), lua());
    }

    /**
     * Wraps a purchase as postBackToConsume expects it: JSON with a signature and the purchase
     * JSON as the string originalJson.
     */
    private static String transaction(String sku, int state) throws JSONException {
        return new JSONObject().put("signature", "sig").put("originalJson", String.format(PURCHASE, sku, state)).toString();
    }

    /**
     * Takes the text between the first '(' and the last character, assuming the call ends in ')'.
     * For example, "f({\"a\":1})" gives {"a":1}.
     */
    private static JSONObject arg(String call) throws JSONException {
        return new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1));
    }

    /**
     * Builds a BillingResult carrying only a response code.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}
