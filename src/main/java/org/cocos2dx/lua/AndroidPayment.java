/*
 * Connects Lua game scripts to a Google Play billing helper (IabHelper), with every piece of state
 * kept in static fields. The calls must come in order. init stores the activity, builds the key
 * string and registers the listener, and initIabHelp then starts setup. requestForProducts sorts
 * SKUs into in-app and subscription lists and queries their details, and toBuy launches a purchase
 * flow. Listener callbacks turn billing results into JSON strings and pass them to Lua global
 * functions on the GL thread. Lua can later hand purchase JSON back to postBackToConsume, which
 * consumes or acknowledges the purchase.
 */
package org.cocos2dx.lua;

import and.onemt.war.ar.R;

import android.os.Bundle;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.util.IabHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidPayment {
    public static final int RC_REQUEST = 10001;
    public static String TAG = "KOH in-app";
    /**
     * Set only by init; every callback and method dereferences it, so init must run before
     * anything else here.
     */
    public static Cocos2dxActivity instance;
    /**
     * Empty until the first purchase; toBuy writes it on the UI thread just before a flow starts,
     * and onPurchasesFail reports it to Lua.
     */
    public static String curProductID = "";
    /**
     * Becomes true only after a successful setup callback and is reset by distoryObj; toBuy
     * refuses purchases while it is false.
     */
    public static boolean isGooglePlayReady = false;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    public static IabHelper mHelper;
    /**
     * One-purchase-at-a-time guard: toBuy clears it when a flow starts, and onPurchasesUpdated,
     * onPurchasesFail and purchaseFail set it back.
     */
    public static boolean readyToLanuchPurchase = true;
    /**
     * Rebuilt by each requestForProducts call with every requested SKU, in request order, whatever
     * its type.
     */
    public static List<String> skuList = new ArrayList<>();
    /**
     * FIFO of purchase JSON strings: each finished consume removes the head and passes it to
     * postBackToConsume, so one completion starts the next.
     */
    public static List<String> consumList = new ArrayList<>();
    /**
     * Set when a purchase flow is launched so the next resumueAllObj skips its purchase query;
     * that call clears it again.
     */
    public static boolean mWaitPayResume = false;
    public static boolean promoIsRegedit = false;
    public static PromotionCodeBroadcastReceiver promoReceiver = new PromotionCodeBroadcastReceiver();
    /**
     * Channel-specific encoded string chosen in init and read by reTheBullent; it stays null until
     * init runs.
     */
    public static String encodeKV = null;

    /**
     * Filled by init from reTheBullent before the helper is created.
     */
    public static String base64EncodedPublicKey = null;
    /**
     * Each callback that reaches Lua does so through runOnGLThread, so Lua code runs on the game
     * thread instead of the billing callback thread.
     */
    public static IabHelper.BillingUpdatesListener mBillingUpdateListener = new IabHelper.BillingUpdatesListener() {     //支付状态更新的listener
        public void onBillingClientSetupFinished(boolean status) {
            // On a failed setup nothing is reported to Lua and the ready flag stays false, so a
            // later initIabHelp calls startSetup again.
            if (status) {
                isGooglePlayReady = true;
                instance.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same signal that initIabHelp sends when setup has already finished, so
                        // Lua gets one "ready" entry point either way.
                        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("paymentManager_android_callBackStartToPost","");
                    }
                });
            } else {
                return;
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("paymentManager_android_onBillingServiceDisconnected","");
                }
            });
        }

        @Override
        public void onSkuDetailsResponse(List<SkuDetails> list) {
            // Maps each SKU to its price data stored as a JSON string rather than a nested object,
            // e.g. {"gem_1":"{\"price\":...}"}, so Lua has to decode each value a second time.
            JSONObject productList = new JSONObject();
            try {
                for (SkuDetails detail : list) {
                    String productId = detail.getSku();
                    String price = detail.getPrice();
                    JSONObject priceInfo = new JSONObject();
                    priceInfo.put("price", detail.getPrice());
                    priceInfo.put("price_currency_code",detail.getPriceCurrencyCode());
                    // Micros are millionths of the currency unit, e.g. a price of 0.99 arrives as
                    // 990000.
                    priceInfo.put("price_amount_micros",detail.getPriceAmountMicros());
                    priceInfo.put("original_price",detail.getOriginalPrice());
                    priceInfo.put("original_price_amount_micros",detail.getOriginalPriceAmountMicros());
                    // A repeated SKU overwrites the earlier entry; if put throws, the loop stops,
                    // but the entries added so far are still sent.
                    productList.put(detail.getSku(), priceInfo.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String pruductList = productList.toString();

            instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("paymentManager_android_reqListCallBack",pruductList);
                }
            });

            // Each details response also starts a purchase query, so every requestForProducts
            // rechecks owned purchases after Lua has the price list.
            getHelper().queryPurchases();
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> list) {
            // The guard is re-opened before reporting, and each purchase is then reported to Lua
            // on its own through comitToServer.
            readyToLanuchPurchase = true;
            for (Purchase p : list) {
                String purchaseInfoStr = "购买成功的商品是：" + p.getSkus().get(0)+ "  state:" + p.getPurchaseState();
                comitToServer(p);
            }
        }

        @Override
        public void onPurchasesFail(int responseCode) {
            // The response code is not forwarded; Lua only receives the product ID of the last
            // flow started by toBuy.
            readyToLanuchPurchase = true;
            instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("paymentManager_android_purchaseFailed",curProductID);
                }
            });
        }

        @Override
        public void onConsumeFinished(String token, int result) {
            // After distoryObj has cleared the helper, late consume callbacks are ignored and the
            // queue is left as it is.
            if (mHelper == null) {
                return;
            }

            // A nonzero result only goes to complain; the queue still advances, so one failed
            // consume does not stall the remaining items.
            if (result != 0) {
                complain("Error while consuming: " + result);
            }

            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Takes one queued item per completion; with queue [A, B], one finish posts A,
                    // and the next finish posts B.
                    if (consumList.size() > 0) {
                        String goodsForConsum = consumList.get(0);
                        consumList.remove(0);
                        postBackToConsume(goodsForConsum);
                    }
                }
            });
        }

        @Override
        public void onSubConsumeFinished(int result) {
        }

        @Override
        public void onNoFinishPurchase(List<Purchase> list) {
            // Keyed by the first SKU, so two unfinished purchases of the same SKU leave only the
            // last one; unlike the product list, the values are nested objects.
            JSONObject notFinishPurchased = new JSONObject();
            try {
                for (Purchase p : list) {
                    String obfuscatedAccountId = p.getAccountIdentifiers().getObfuscatedAccountId();
                    JSONObject items = new JSONObject();
                    items.put("orderId", p.getOrderId());
                    items.put("originalJson", p.getOriginalJson());
                    items.put("signature", p.getSignature());
                    items.put("productId", p.getSkus().get(0));
                    items.put("developPayload", obfuscatedAccountId);
                    notFinishPurchased.put(p.getSkus().get(0), items);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final String notPurchasedList = notFinishPurchased.toString();
            instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("paymentManager_android_saveToNoFinishPurchased",notPurchasedList);
                    // Runs after the save call on the same GL task, so the finish loop starts with
                    // the saved list already in Lua.
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("paymentManager_android_start2Loop4FinishTransaction","");
                }
            });
        }
    };

    /**
     * Disposes the helper and clears the ready flag; init has to run again before initIabHelp,
     * readyToPost or toBuy can reach a helper.
     */
    public static void distoryObj()
    {
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
        isGooglePlayReady = false;
    }

    public static void resumueAllObj()
    {
        // Only re-queries purchases when the helper exists and is ready.
        if (mHelper != null && isGooglePlayReady) {
            //进入GP回来以后调用
            if (!mWaitPayResume) {
                // Skipped on the resume that follows a purchase flow, because toBuy set
                // mWaitPayResume; the purchase result arrives through the listener instead.
                getHelper().queryPurchases();
            }
        }
        // Cleared on every call, so only the first resume after a purchase launch is skipped.
        mWaitPayResume = false;
    }

    public static void receivedBroadcast()
    {
    }

    public static IabHelper getHelper() {
        return mHelper;
    }
    public static boolean judgeIsSub(String pruductID)
    {
        // Case-sensitive substring test anywhere in the ID: "vip_sub_month" and "subscription"
        // count as subscriptions, "VIP_SUB" does not; a null ID throws.
        if (pruductID.contains("sub"))
        {
            return true;
        }
        return false;
    }

    // Decodes encodeKV: each run of digits is an XOR-masked char code, ended by a non-digit separator
    public static String reTheBullent()
    {
        String retKey = "";
        String oneChar = "";
        // Throws if encodeKV is still null, so init must assign it first.
        for (int i = 0; i < encodeKV.length(); i++)
        {
            char curChar = encodeKV.charAt(i);
            if ( curChar >= '0' && curChar <= '9' )
            {
                oneChar += (char)curChar;
            }else
            {
                // Runs only at a separator, and the separator character itself is discarded. Two
                // separators in a row would parse an empty string and throw NumberFormatException.
                // Digits after the last separator are never converted.
                int index = Integer.parseInt(oneChar);
                char newC = (char)(index ^ 22 ^ 17 ^ 23 ^ 11);
                retKey += newC;
                oneChar = "";
            }
        }
        return retKey;
    }

    public static void initIabHelp()
    {
        // If setup already succeeded, Lua is simply told again; otherwise startSetup runs and the
        // result comes back through onBillingClientSetupFinished.
        if (isGooglePlayReady) {
            instance.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("paymentManager_android_callBackStartToPost","");
                }
            });
        } else {
            mHelper.startSetup();
        }
    }

    public static void readyToPost(List<String> skuList, List<String> moreSkus)
    {
        // Does nothing before init or after distoryObj; results return through
        // onSkuDetailsResponse.
        if (mHelper != null) {
            mHelper.queryInventoryAsync(skuList, moreSkus);
        }
    }

    public static void init(Cocos2dxActivity activity, Bundle inSaveInstanceState) {

        // Stored first because the listener and every other method go through this activity.
        instance = activity;
        //盐专用代码，游戏不用修改
        if ("ar".equals(TargetConfigure.getChannel())) {
            // Exactly one of three encoded strings is picked by channel; any channel other than
            // the two named ones gets the last string.
            encodeKV = "86j82z82i89q82[113j90y85J89x124K112x106t115O112D114p92a34N108O43V89]90M74P94j93o90]90g84N88j90G74-35E90y86[82/82N89V88;124;80b88c90;74Z94y90]117r84E88V116b109p43j118b125v74S76A115F114y113v78C98Y99a120b107T97V89G79/40Z42;65k95;46A98w34J94X117/109A95B52e72X40S125B127o84S95o95c90s83r119a77O34,73f85E127A122t41L46B40x43O74w112Q80=98r97e84i72G82j99L113z112j105E73w122f83t65i85]124C79E119y74m42q109J75d121Q88o80t44Y124q94a121n88n44s77R80U85H65f122=95[67O75c42i106z88V109'46K76-112W119g85I43V66Q90U118=126R80b87f41c34Q122L107q86i89d114O74V125S47o108/87]113C119z106m109f79Z92L126v125/118X46R44e107d44=45M88j78N95m65d76m93Y34U114v42s52X79.95N112N52D120k35U120j105b124z117b107c80]43N35c89G66,94A113J122d47[52L65q44e66K45H121g126A79x121]112W125o86'98i122p90f120m106c120T82O48C125]109[48g110S47m110b78U35M95h47c77]104D99z80e116'77O127;80L110T108v76e52p40i97,42F81v117l113R74'110.84u93a80;116f86B81F109K97f112r74n44q41d108b92Q75S65v95P126h118V94q121f108X117F105]104d89l95'97H40g119k85N115G40Z93T116E75P105l95S44v88k124I93-112=112c126]124b67c90.44E108=77l115y66w99P42P93O82p73,35g86,67[34j83,52q73G84,75B117q83X105r127K43c77=76u67w78d76R104w85c107Q94C125C104,72R116=34e76h108W108F74s45,75-118-83p99x48h66E124[99Z106s75h105J127'95D121/106h89N72H107i47a89]115B98p52h44H119D83r81S108k97T98o118W52[114]112d74F82k95i90q74B90w89T";
        } else if ("ko_android".equals(TargetConfigure.getChannel())) {
            encodeKV = "86f82T82z89j82T113.90s85B89m124i112N106d115J112T114b92S34l108A43I89H90;74X94R93t90C90Z84n88t90y74J35H90w86;82o82o89J88X124q80N88D90F74A94G90h110y46B86I81G88.78[99,42c108=110L41-104D85[35=122w106W108P94M77l76u46B115f83p41T125k77=111w122r85A86S84K86q114u109j110P86d105m85X34Y95,40[92R85f119q114y90b47.42N86a110S88S45s52l92-81W108L40;40h115q46c126t126H80f107'94Y117H87s35/42[126Q79z105D40z82Z109H99[106B80Q42h88/34v44l42e52o34G93c85o45,87E93r66z113m76K108/121H35I110L47y44/88[114H118w34B95S120w92X121O78t88]94e48k48b67Q40]116J52'35]105O74B106J86'114g80F111K122w119r42p106E67z87G122p121;66e118U94g80c43m97-112t108S75A113A78i115v73g127/97w95F65r34r74J66G90d52,115=120H75R89l74f46K84I93z79;94Y88h41N113q44t109;113X108L75S115T93S89u78F124j65'35X88V86z112r45O79V73A43i113Y98Y117o116r47'107C93q66t124R73y111X79t76o42D86G111h116'66A99;113k87g67w109n126b117C108S34x78O120n95b88C99u122d74i72b41x40G79N88R65T88A109k112Y84N74V65Y35;116Z98W89]65e35F105m97D90'116v80H111M65y80d126q45]119e40g35X124o107G99F43S97T106W45.112h52X66d106s41j85f79E104w72v34d99z34q124M44y87e44Z110M121]94i124Q67K80x112[34U81N52V52l119g126p35X45n111e99X89d74l73,114k67D73H43w82y73h79r124D86o125L98u122R112l119N124f85K110t119F34Z77d95O107t108a52q97A34y95F125T78b125i105/117L90Q85V86j44K94T126O118n108'73F92p83f120D85n89L41I108d82V95n90P74U90Z89K";
        } else {
            encodeKV = "86p82f82L89i82B113V90N85]89n124'112h106O115n112w114w92t34A108a43N89A90R74X94g93s90T90'84=88w90T74W35[90g86Q82t82u89c88K124,80s88k90t74T94j90f124e47d116=41;75'119=84x127y44'92j94Q76c79E86r47w113w77p52E118z76I117L112j86h121i43=122K122j126F75=74x93-42z74U126'81-73I87y84i112.78W95V80J66S75l99-90L127i86,42v104U117Q43T97j42J118-94O44O52=112T124G48Q89'98m82c84N98'87e113A97C75y40t92,97/112-127R44N47.106U125T106Z35y46b105p111r74C95Y42g82a124t95G72i77r65/42m41k114F40h124Z120]65n45v118E124s118]46p65.115n89F105r76B119.67w47y43X99C110u81]121W104-104v75y65S75-99N73o86f87y126p97r87;126x81=34/44j126u90d104r43n84G86A126B116T41=114N117V99u121f40m107j97'77h74Y79d80-80u104b93L73o118E110Y105U83d66W125M46=86W120o43O124h46e121V90g85;93.34R42H45k81W48'44F35a47M77Y73E85e66I82n126m85m34W45[127y125;113o48S106x108'81I112S94-79C73B86f43D46Z67/89W78R34S89I112o84v85v114y79G76t127r79y114l98S79u113Y66i126X93w80Q112o88J46I113U77u86w119q81d114p109Z43o78M116W93]73m92S40K79s35x35[124k99U67O79]106t82Z44F107D80p74v117;79R52c125W120,90b99C127.81m83O118h92x97m74E67d90j86V44E84q114X122Q115b79P95G35m35j78C120i126m83w99w104c122F109N44.111,117[109M46S42K108I126;87B104R120o84V48t77N43c44.42F43o113;81J75R44u122T84,107t107x124-74m104h46D87b110x116H74v81s121.104q126]79M93u89,66g41M77t73i72z34T90s104b42h112-108[82M95q90G74y90F89h";
        }
        // Decoded before the helper is built, so base64EncodedPublicKey is set by the time the
        // helper is initialised.
        base64EncodedPublicKey = reTheBullent();
        mHelper = new IabHelper();
        // Registers the listener but does not start setup; initIabHelp must be called next.
        mHelper.init(instance, mBillingUpdateListener);
    }

    public static void toBuy(final String pid, final String orderID)
    {
        // When billing is not ready, a toast is shown in a language chosen by channel, and Lua
        // gets googlePayFailed with "err" rather than the purchaseFailed callback.
        if (!isGooglePlayReady)
        {
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("ar".equals(TargetConfigure.getChannel())) {
                        Toast.makeText(instance, R.string.purchase_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(instance, R.string.purchase_fail_en, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            purchaseFail("err");
            return;
        }
        // If a flow is already pending, the request is dropped without any callback to Lua.
        if (readyToLanuchPurchase)
        {
            String str = "准备购买:" + pid;
            readyToLanuchPurchase = false;
            // Set before the flow launches so that returning from the purchase screen does not
            // trigger a duplicate purchase query.
            mWaitPayResume = true;
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    curProductID = pid;
                    mHelper.initiatePurchaseFlow(pid, orderID);
                }
            });
        }
    }

    public static void requestForProducts(final String skus)
    {
        // Runs on the UI thread, so the lists are filled and the query started there, not on the
        // calling thread.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                skuList.clear();
                List<String> inappSkus = new ArrayList<>();
                List<String> subSkus = new ArrayList<>();
                // Split on commas without trimming: "gem_1,vip_sub" gives in-app [gem_1] and subs
                // [vip_sub], while "a, b" keeps " b" with its space.
                String[] strList = skus.split(",");
                for (int i = 0; i < strList.length; i++)
                {
                    if (judgeIsSub(strList[i]))
                    {
                        subSkus.add(strList[i]);
                    }
                    else
                    {
                        inappSkus.add(strList[i]);
                    }
                    skuList.add(strList[i]);
                }
                readyToPost(inappSkus,subSkus);
            }
        });
    }

    public static void purchaseFail(final String reason)
    {
        // Re-opens the purchase guard before Lua is told, so Lua can retry at once.
        readyToLanuchPurchase = true;

        instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                //购买失败，提示用户
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("paymentManager_android_googlePayFailed",reason);
            }
        });
    }

    public static void comitToServer(Purchase p)
    {
        // Includes the signature and originalJson keys that postBackToConsume reads, so this
        // string can be passed back there unchanged.
        JSONObject purchaseItem = new JSONObject();
        try {
            String obfuscatedAccountId = p.getAccountIdentifiers().getObfuscatedAccountId();
            purchaseItem.put("originalJson", p.getOriginalJson());
            purchaseItem.put("signature", p.getSignature());
            purchaseItem.put("orderId", p.getOrderId());
            // A JSONException here is only printed; the object built so far, possibly partial, is
            // still sent to Lua.
            purchaseItem.put("developPayload", obfuscatedAccountId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String jsonDataString = purchaseItem.toString();
        instance.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("paymentManager_android_payCallBack",jsonDataString);
            }
        });
    }

    public static void postBackToConsume(final String stringPurchase)
    {
        // Runs on the UI thread. A string missing the signature or originalJson key throws
        // JSONException, which is printed, and nothing is consumed or acknowledged.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    complain("结算类型:" + stringPurchase);
                    JSONObject transInfo = new JSONObject(stringPurchase);
                    String signature = transInfo.getString("signature");
                    String orginalData = transInfo.getString("originalJson");
                    Purchase purchase = new Purchase(orginalData,signature);
                    String itemType = "";
                    // The item type comes from the first SKU of the rebuilt purchase, using the
                    // same substring rule as requestForProducts.
                    if (judgeIsSub(purchase.getSkus().get(0))) {
                        itemType = ITEM_TYPE_SUBS;
                    } else {
                        itemType = ITEM_TYPE_INAPP;
                    }
                    complain("结算类型:" + itemType + purchase.getPurchaseState() + "1" + purchase.isAcknowledged());
                    // Nothing is consumed or acknowledged unless getPurchaseState() returns 1. In-app items are
                    // consumed; subscriptions are only acknowledged.
                    if (purchase.getPurchaseState() == 1) {
                        if (itemType.equals(ITEM_TYPE_INAPP)) {
                            complain("结算类型:mHelper.consumeAsync");
                            mHelper.consumeAsync(purchase);
                        } else if (itemType.equals(ITEM_TYPE_SUBS)) {
                            mHelper.acknowledgePurchase(purchase);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void complain(String message) {
        String title = "出错了: " + message;
    }
}
