/*
 * Holds the voice-chat state shared with Lua: the activity stored by init and two static flags,
 * initialization and permission, which the getters report. call2Lua packs a method name and any
 * string arguments into JSON and delivers them to one global Lua callback on the GL thread.
 * isSpeakerphoneEnabled returns false in every case. toastOnUIThread shows messages only in beta
 * builds.
 */
package org.cocos2dx.lua;

import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceChatSDKManager {
	/**
	 * Set by init and read by every method that posts work, so init must run first.
	 */
	public static Cocos2dxActivity instance;

	public static boolean isInitSuccess = false;
	/**
	 * Starts false and is returned by getIsPermissionAllow.
	 */
	public static boolean isPermissionAllow = false;

	public static final String TAG = "VoiceChatSDKManager";

	public static void init(Cocos2dxActivity in) {
		instance = in;
		isInitSuccess = true;
	}

	/**
	 * Arguments are numbered in order: call2Lua("onJoin", "7", "abc") sends
	 * {"method":"onJoin","arg0":"7","arg1":"abc"}, with key order not guaranteed. With no
	 * arguments, only "method" is sent.
	 */
	public static void call2Lua(String strMethodName, String... strParams) {
		JSONObject jsonObjectTemp;
		jsonObjectTemp = new JSONObject();

		try {
			jsonObjectTemp.put("method",strMethodName);
			for (int i = 0; i < strParams.length; i++) {
				jsonObjectTemp.put("arg"+i,strParams[i]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The JSON string is built on the calling thread before posting, so the GL-thread Runnable
		// only reads a finished string.
		final String dataJson = jsonObjectTemp.toString();
		instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				final String functionDirector = "VoiceChatSDKManager_Common_Callback";
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(functionDirector, dataJson);
			}
		});
	}

	public static void closeSpeakerphone() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}
	public static void openSpeakerphone() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	public static boolean isSpeakerphoneEnabled(){
		return false;
	}

	public static void request4Permission() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	public static void toastOnUIThread(final String msg) {
		// Outside beta builds, the message is dropped and nothing is posted.
		if(TargetConfigure.isBeta()){
			instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static boolean getIsInitSuccess() {
		return isInitSuccess;
	}

	public static boolean getIsPermissionAllow() {
		return isPermissionAllow;
	}

	public static void joinChannel(String strGameId, String strUID) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	/**
	 * 退出语音房频道
	 */
	public static void leaveChannel(String strGameId) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	public static void disableAudio() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	public static void enableAudio() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	public static void openMic() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}


	public static void closeMic() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	public static void mute(String strUID) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	public static void unmute(String strUID) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}


}
