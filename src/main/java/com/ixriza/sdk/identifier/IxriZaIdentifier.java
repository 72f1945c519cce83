package com.ixriza.sdk.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixriza.sdk.component.util.DeviceUtil;
import com.ixriza.sdk.component.util.EncryptUtil;

import java.util.UUID;

/**
 * The identifiers of this install: a UUID made once and kept, the SDK device id derived from it and
 * the Android id, and the Android id itself as the device id.
 */
public class IxriZaIdentifier {

    private static final String PREFS_NAME = "IxriZaIdentifier";
    private static final String KEY_UUID = "uuid";

    private static volatile IxriZaIdentifier instance;

    private final Context context;
    private final SharedPreferences preferences;

    private IxriZaIdentifier(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static IxriZaIdentifier getInstance(Context context) {
        if (instance == null) {
            synchronized (IxriZaIdentifier.class) {
                if (instance == null) {
                    instance = new IxriZaIdentifier(context);
                }
            }
        }
        return instance;
    }

    public synchronized String getUUID() {
        String uuid = preferences.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    public String getSdId() {
        return EncryptUtil.md5(getUUID() + getDeviceId());
    }

    public String getDeviceId() {
        return DeviceUtil.getAndroidId(context);
    }
}
