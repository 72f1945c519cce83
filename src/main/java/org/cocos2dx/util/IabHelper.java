/*
 * Wraps a Google Play BillingClient for one Activity and turns its asynchronous callbacks into
 * calls on a single BillingUpdatesListener. init must run first to set the context, the listener
 * and the client, and startSetup then connects and reports success on the UI thread. Later
 * requests pass through executeServiceRequest, which runs them at once when the client is ready
 * and otherwise reconnects first. queryInventoryAsync fills the shared mSkuDetailsList from in-app
 * and subscription queries, and initiatePurchaseFlow looks products up in that list. Purchase
 * results, consumes, acknowledgements and owned-purchase queries are each forwarded to the
 * listener.
 */
package org.cocos2dx.util;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The instance registers itself as the client's purchase listener in init, so results of
 * launchBillingFlow come back through onPurchasesUpdated.
 */
public class IabHelper implements PurchasesUpdatedListener {
    /**
     * Built once by init and set back to null by disposeWhenFinished only if it was ready; most
     * methods use it without a null check, so init must come first.
     */
    public BillingClient mBillingClient;
    /**
     * Used both to build the client and to post callbacks to the UI thread through runOnUiThread.
     */
    public Activity mContext;

    /**
     * 課金イベント通知用リスナー
     */
    public BillingUpdatesListener mBillingUpdatesListener;

    /**
     * skuリスト(商品情報)
     */
    public List<SkuDetails> mSkuDetailsList = null;
    /**
     * 通常商品情報初期化フラグ
     */
    public boolean mSkuDetailInit = false;
    /**
     * 定期商品情報初期化フラグ
     */
    public boolean mSubsDetailInit = false;
    /**
     * 未消費の商品トークン
     */
    public Set<String> mTokensToBeConsumed = null;

    public boolean mSetupDone = false;

    public String TAG = "";

    /**
     * IabHelperの初期化
     */
    public void init(Activity context, BillingUpdatesListener addListener) {
        mContext = context;
        mBillingUpdatesListener = addListener;

        // A repeated init keeps the existing client and replaces only the context and the
        // listener.
        if (mBillingClient == null) {
            // Passing this as the listener sends every purchase-flow result to onPurchasesUpdated;
            // pending purchases are enabled on the built client.
            mBillingClient = BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build();
        }
    }

    /**
     * 初期化処理
     */
    public void startSetup() {
        // A ready client means a connection already exists, so a second setup throws
        // IllegalStateException instead of opening another connection.
        if (mBillingClient != null && mBillingClient.isReady()) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                if (mBillingUpdatesListener != null) {
                    // This callback only ever passes true; a failed setup runs no runnable, so the
                    // listener is never told false from here.
                    mBillingUpdatesListener.onBillingClientSetupFinished(true);
                }
            }
        });
    }

    /**
     * 各種処理
     *    何もしない
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always returns false, so the activity result is left unhandled; purchase results arrive
        // through onPurchasesUpdated instead.
        return false;
    }

    /**
     * InAppBillingClient情報のセットアップ
     */

    private void startServiceConnection (final Runnable executeOnSuccess) {
        // Only an OK setup response posts executeOnSuccess to the UI thread; any other response
        // code leaves the runnable unrun.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // UIスレッドで実行する
                    mContext.runOnUiThread(executeOnSuccess);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // The disconnect is forwarded only when a listener is set, and it is delivered on
                // the UI thread.
                if(mBillingUpdatesListener != null) {
                    // 課金サービス切断の通知もUIスレッドで実行する
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBillingUpdatesListener.onBillingServiceDisconnected();
                        }
                    });
                }
            }
        });
    }

    /**
     * When the client is ready, the request runs inline on the caller's thread or is posted to the
     * UI thread. When it is not ready, the request waits for a reconnect and then always runs on
     * the UI thread, whatever runOnUiThread says.
     */
    private void executeServiceRequest(Runnable runnable, boolean runOnUiThread) {
        if (mBillingClient.isReady()) {
            if(runOnUiThread)
            {
                mContext.runOnUiThread(runnable);
            }
            else
            {
                runnable.run();
            }
        }
        else {
            startServiceConnection(runnable);
        }
    }

    /**
     * 課金イベント通知用インターフェース
     */
    public interface BillingUpdatesListener {
        /**
         * Only startSetup calls this, always with true.
         */
        void onBillingClientSetupFinished(boolean success);
        /**
         * consumeAsync passes the purchase token, not a SKU, as the first argument.
         */
        void onConsumeFinished(String sku, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
        void onPurchasesFail(int responseCode);
        /**
         * Receives the combined owned in-app and subscription purchases from queryPurchases.
         */
        void onNoFinishPurchase(List<Purchase> finePurchases);
        /**
         * Called by acknowledgePurchase with the acknowledgement response code.
         */
        void onSubConsumeFinished(int responseCode);
        void onBillingServiceDisconnected();
        void onSkuDetailsResponse(List<SkuDetails> skuDetailsList);
    }

    /**
     * 消費処理
     */
    public void consumeAsync(Purchase purchase) {
        // The purchase token alone identifies what to consume.
        final ConsumeParams consumeParams =
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

        // The listener must be set before the response arrives, because it is called here without
        // a null check.
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // ここで消費結果の処理
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult.getResponseCode());
            }
        };

        // Passing false runs the consume on the caller's thread when the client is already
        // connected.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        }, false);
    }

    /**
     * 開放処理
     */
    public void disposeWhenFinished() {
        // A client that is not ready is kept, so a later init reuses it instead of building a new
        // one.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }

        // With the cached details gone, getSkuDetail returns null and initiatePurchaseFlow does
        // nothing until queryInventoryAsync runs again.
        mSkuDetailsList = null;
    }

    /**
     * Purchase発行処理
     */
    public void initiatePurchaseFlow(String productID, final String developerPayload) {
        // The details must already be loaded by queryInventoryAsync. For an unknown ID the method
        // returns without any listener callback.
        final SkuDetails detail = getSkuDetail(productID);
        if (detail == null) {
            String message = "SkuDetails is null " + productID;
            return;
        }
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(detail)
                        .setObfuscatedAccountId(developerPayload)
                        .build();
                // launchBillingFlow needs the Activity, so this request runs on the UI thread; its
                // outcome arrives in onPurchasesUpdated.
                mBillingClient.launchBillingFlow(mContext, flowParams);
            }
        }, true);
    }

    /**
     * google playへの購入処理の結果
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // OK forwards the whole purchase list. USER_CANCELED and every other code both go to
        // onPurchasesFail, so the listener tells them apart only by the code value.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for(Purchase purchase : purchases) {
            }
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            mBillingUpdatesListener.onPurchasesFail(billingResult.getResponseCode());
        } else {
            // Handle any other error codes.
            mBillingUpdatesListener.onPurchasesFail(billingResult.getResponseCode());
        }
    }

    /**
     * Acknowledges a purchase without consuming it and reports the result through
     * onSubConsumeFinished.
     */
    public void acknowledgePurchase(Purchase purchase) {
        // The parameter is copied into a final local so the anonymous Runnable can capture it.
        final Purchase purchaseCopy = purchase;
        final AcknowledgePurchaseResponseListener listener  = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                mBillingUpdatesListener.onSubConsumeFinished(billingResult.getResponseCode());
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Acknowledge the purchase
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseCopy.getPurchaseToken())
                        .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
            }
        }, true);
    }

    /*
     * Handle a result from querying of purchases and report the unfinished purchases to the listener.
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result, List<Purchase> nopurchases) {
        // Returns without notifying the listener when the client has been disposed or the in-app
        // query failed; the subscription result plays no part in this check.
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String message = "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting";
            return;
        }
        BillingResult.newBuilder().setResponseCode(0).build();
        mBillingUpdatesListener.onNoFinishPurchase(nopurchases);
    }

    // Query owned in-app purchases and subscriptions
    public void queryPurchases() {
        // queryPurchases returns its result directly, so the request runs on the caller's thread
        // when the client is ready.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                List<Purchase> purchases = new ArrayList<Purchase>();
                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // In-app purchases are added only on OK, so a failed in-app query leaves the
                    // list empty at this point.
                    purchases.addAll(purchasesResult.getPurchasesList());
                }
                String message = "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime) + "ms";

                if (areSubscriptionsSupported()) {
                    // Subscriptions are appended after the in-app purchases. For example, 2 in-app
                    // purchases and 1 subscription give the listener a list of 3, with the in-app
                    // ones first.
                    Purchase.PurchasesResult purchasesResultSubs = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    message = "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - startTime) + "ms";
                    if (purchasesResultSubs.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResultSubs.getPurchasesList() != null) {
                        purchases.addAll(purchasesResultSubs.getPurchasesList());
                    } else {

                    }
                } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                } else {
                    message = "queryPurchases() got an error response code: " + purchasesResult.getResponseCode();
                }
                // The in-app result decides whether onQueryPurchasesFinished notifies the listener
                // at all.
                onQueryPurchasesFinished(purchasesResult, purchases);
            }
        }, false);

    }

    /**
     * サブスクが使えるかどうかの判定
     */
    public boolean areSubscriptionsSupported() {
        // The client must be connected for this check, and only an OK response counts as
        // supported.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String message = "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode();
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Linear search by exact SKU string over the merged in-app and subscription details. It
     * returns null before the first successful query or after dispose.
     */
    public SkuDetails getSkuDetail(String sku)
    {
        if(mSkuDetailsList == null) return null;

        for(SkuDetails detail : mSkuDetailsList)	{
            if(detail.getSku().equals(sku)) return detail;
        }
        return null;
    }

    public void queryInventoryAsync(List<String> skuList, List<String> subsSkuList)
    {
        // Resets both flags and the list so that a new round starts empty and the listener waits
        // for both responses again.
        mSkuDetailInit = false;
        mSubsDetailInit = false;
        mSkuDetailsList = null;

        // When subscriptions are unsupported, their flag is marked done at once, so only the
        // in-app response is awaited.
        if(areSubscriptionsSupported())	{
            mSubsDetailInit = false;
            queryInventoryAsyncBase(subsSkuList, BillingClient.SkuType.SUBS);
        } else {
            mSubsDetailInit = true;
        }

        // Both queries go straight to mBillingClient, not through executeServiceRequest, so the
        // client must already be connected.
        queryInventoryAsyncBase(skuList, BillingClient.SkuType.INAPP);
    }

    public void queryInventoryAsyncBase(final List<String> skuList, final  String skutype) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(skutype);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Once a flag is true it stays true; each response sets only the flag for the type
                // it was requested with.
                mSkuDetailInit = mSkuDetailInit ? true : (skutype == BillingClient.SkuType.INAPP);
                mSubsDetailInit = mSubsDetailInit ? true : (skutype == BillingClient.SkuType.SUBS);

                // Process the result.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    // The first successful response's list becomes the cache and the second is
                    // appended to it. For example, 1 subscription plus 3 in-app details give a
                    // list of 4.
                    if(mSkuDetailsList == null) {
                        mSkuDetailsList = skuDetailsList;
                    } else {
                        mSkuDetailsList.addAll(skuDetailsList);
                    }

                    // Only a successful response arriving after both flags are set triggers the
                    // callback, so the listener gets the merged list once.
                    if (!mSkuDetailInit || !mSubsDetailInit) {
                    } else {
                        if (mBillingUpdatesListener != null) {
                            mBillingUpdatesListener.onSkuDetailsResponse(mSkuDetailsList);
                        }
                    }
                }
            }
        });
    }
}
