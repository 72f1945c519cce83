// Stand-in for the game's main Activity (a Cocos2dxActivity), which a notification tap opens. Like the game, it
// starts the Lua bridge helpers when created, re-checks purchases when resumed and frees billing when destroyed.
package org.cocos2dx.lua;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JavaUtils.init(this);
        VoiceChatSDKManager.init(this);
        AndroidPayment.init(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidPayment.resumueAllObj();
    }

    @Override
    protected void onDestroy() {
        AndroidPayment.distoryObj();
        super.onDestroy();
    }
}
