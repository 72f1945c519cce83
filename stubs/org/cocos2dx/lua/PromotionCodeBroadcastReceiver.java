// Stand-in for the game's receiver of Google Play's promotion-code purchase broadcast: it hands the broadcast to
// AndroidPayment.receivedBroadcast.
package org.cocos2dx.lua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PromotionCodeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidPayment.receivedBroadcast();
    }
}
