/*
 * Keeps a local database of countries with their mobile area codes, and remembers the country the
 * user last picked. initData fills the database from a bundled JSON asset when it is empty.
 * requestRemoteCountries fetches a server list only when the server's country version differs from
 * the saved one, merges that list into the database, and saves the new version after the merge.
 * Both kinds of database writes go through one single-thread executor, so they run one after
 * another in the order they were submitted. The lookup methods open and close the database on the
 * caller's thread. convertInitials produces an index letter for a country name.
 */
package com.ixriza.sdk.user.base.country;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.SharedPrefUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.core.util.ThreadPool;
import com.ixriza.sdk.user.base.StringFog;
import com.ixriza.sdk.user.base.country.db.CountryDBManager;
import com.ixriza.sdk.user.base.http.UserBaseApiServiceFactory;
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo;

import com.github.promeg.pinyinhelper.Pinyin;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * @desc 国家数据管理
 */
public class CountryManager {
    /**
     * These static fields are not final, so they can be reassigned at runtime.
     */
    public static String SP_NAME = StringFog.decrypt("");
    public static String SP_KEY_COUNTRY_VERSION = StringFog.decrypt("");
    public static String SP_KEY_COUNTRY_SELECT_LAST = StringFog.decrypt("");

    /**
     * The holder class is initialized on the first getInstance call, and class initialization
     * makes that creation thread safe. The constructor is public, so other instances can exist,
     * each with its own executor.
     */
    public static final class SingletonHolder {
        public static final CountryManager INSTANCE = new CountryManager();
    }

    public CountryManager() {
        singleThreadExecutor = ThreadPool.newSingleThreadExecutor(StringFog.decrypt(""));
    }

    public static CountryManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Runs database writes one at a time, so asset seeding and remote maintenance never overlap.
     */
    public ExecutorService singleThreadExecutor;

    public void initData(final Context context) {
        // The Thread is handed to the executor as a Runnable, so its run method executes on the
        // executor's worker.
        Thread initCountriesDataThread = ThreadPool.newNamedThread(StringFog.decrypt(""),
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CountryDBManager dbManager = CountryDBManager.getInstance();
                            dbManager.openDatabase();
                            // Seeding only an empty database keeps a restart from overwriting rows
                            // that earlier remote updates maintained.
                            if (dbManager.isEmpty()) {
                                List<CountryMobileAreaCodeInfo> countryList = getInstance().loadCountryFromAssets(context);
                                dbManager.initData(countryList);
                            }
                            dbManager.closeDatabase();
                        } catch (Exception ex) {
                            // Any failure is only logged, so callers of initData are never told
                            // whether seeding worked.
                            LogUtil.e(Log.getStackTraceString(ex));
                        }
                    }
                });
        singleThreadExecutor.execute(initCountriesDataThread);
    }

    public void requestRemoteCountries() {
        final SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(IxriZaCore.getApplicationContext(), SP_NAME);
        final String currVersion = ServerConfigManager.getInstance().getServerConfig().getCountryVersion();
        final String savedVersion = sharedPrefUtil.getString(SP_KEY_COUNTRY_VERSION, StringFog.decrypt(""));

        // A request is sent only when the server version is non-empty and differs from the saved
        // one. Saved "3" with server "4" sends a request; server "3" or an empty server version
        // sends nothing.
        if (!TextUtils.isEmpty(currVersion) && !TextUtils.equals(savedVersion, currVersion)) {
            IAsyncObservableGenerator generator = new IAsyncObservableGenerator<SdkHttpResult>() {
                @Override
                public Observable<SdkHttpResult> generateObservable() {
                    Map<String, Object> params = new HashMap<>();
                    return UserBaseApiServiceFactory.getUserBaseApiService()
                            .getCountries(SdkRequestBodyFactory.createRequestBodyForUC(params));
                }
            };

            IxriZaHttp.execute(generator, new SdkHttpResultObserver() {
                @Override
                public void onSuccess(String responseData) {
                    try {
                        // Empty responses, and a response equal to a fixed marker string, are
                        // skipped without parsing.
                        if (!TextUtils.isEmpty(responseData) && !StringFog.decrypt("").equals(responseData)) {
                            final List<CountryMobileAreaCodeInfo> list = new Gson().fromJson(responseData, new TypeToken<List<CountryMobileAreaCodeInfo>>() {
                            }.getType());
                            // A null or empty list falls through without saving the version, so
                            // the next call requests again.
                            if (list != null && list.size() != 0) {
                                Thread initCountriesDataThread = ThreadPool.newNamedThread(StringFog.decrypt(""),
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    CountryDBManager dbManager = CountryDBManager.getInstance();
                                                    dbManager.openDatabase();
                                                    dbManager.maintainCountries(list);
                                                    dbManager.closeDatabase();
                                                    // The version is saved only after maintenance
                                                    // completes on the executor. If maintenance throws,
                                                    // the version stays old and a later call retries.
                                                    sharedPrefUtil.putString(SP_KEY_COUNTRY_VERSION, currVersion);
                                                } catch (Exception e) {
                                                    LogUtil.e(Log.getStackTraceString(e));
                                                }
                                            }
                                        });
                                singleThreadExecutor.execute(initCountriesDataThread);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Parse failures are logged with the raw response and the stack trace, and
                        // the saved version is left unchanged.
                        Map<String, String> logData = new HashMap<>();
                        logData.put(StringFog.decrypt(""), StringFog.decrypt(""));
                        logData.put(StringFog.decrypt(""), responseData);
                        logData.put(StringFog.decrypt(""), Log.getStackTraceString(e));
                        IxriZaLogger.logInfo(StringFog.decrypt(""), logData);
                    }
                }
            });

        }
    }

    public void saveLastSelectCountry(CountryMobileAreaCodeInfo country) {
        // A null country or one without a region code is ignored, so an earlier selection stays in
        // place.
        if (country != null && !TextUtils.isEmpty(country.getRegionCode())) {
            try {
                SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(IxriZaCore.getApplicationContext(), SP_NAME);
                sharedPrefUtil.putString(SP_KEY_COUNTRY_SELECT_LAST, country.getRegionCode());
            } catch (Exception ex) {
                LogUtil.e(Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Tries three sources in order: the saved last selection, then the server config's current
     * region, then the database default. Example: nothing saved and the server reports region X;
     * if the database has X, X is returned, otherwise the database default.
     */
    public CountryMobileAreaCodeInfo getDefaultCountry() {
        String regionCode = "";
        try {
            SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(IxriZaCore.getApplicationContext(), SP_NAME);
            regionCode = sharedPrefUtil.getString(SP_KEY_COUNTRY_SELECT_LAST, "");
        } catch (Exception ignored) {
        }
        // A read failure above leaves regionCode empty, so the code falls back to the server
        // config.
        if (TextUtils.isEmpty(regionCode)) {
            ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
            if (serverConfig != null) {
                regionCode = serverConfig.getCurrentRegionCode();
            }
        }
        CountryDBManager dbManager = CountryDBManager.getInstance();
        dbManager.openDatabase();
        CountryMobileAreaCodeInfo country = null;
        // An empty region code skips the search and goes straight to the database default.
        if (!TextUtils.isEmpty(regionCode)) {
            country = dbManager.searchCountry(regionCode);
        }

        if (country == null) {
            country = dbManager.getDefaultCountry();
        }
        dbManager.closeDatabase();
        return country;
    }

    public CountryMobileAreaCodeInfo getCountryByRegionCode(String regionCode) {
        // An empty code returns null without opening the database; otherwise the result of
        // searchCountry is returned.
        if (TextUtils.isEmpty(regionCode)) {
            return null;
        }

        CountryDBManager dbManager = CountryDBManager.getInstance();
        dbManager.openDatabase();
        CountryMobileAreaCodeInfo country = dbManager.searchCountry(regionCode);
        dbManager.closeDatabase();

        return country;
    }

    /**
     * Returns null for a null context or when reading or parsing the asset fails. initData passes
     * that result straight to the database's initData.
     */
    public List<CountryMobileAreaCodeInfo> loadCountryFromAssets(Context context) {
        if (context == null) {
            return null;
        }

        List<CountryMobileAreaCodeInfo> countries = null;
        InputStreamReader isr = null;
        try {
            // 获取到assets目录下列表资源流
            InputStream is = context.getAssets().open(StringFog.decrypt(""));
            isr = new InputStreamReader(is);
            countries = new Gson().fromJson(isr, new TypeToken<List<CountryMobileAreaCodeInfo>>() {
            }.getType());
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        } finally {
            // Closing the reader also closes the asset stream underneath it.
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    LogUtil.e(Log.getStackTraceString(e));
                }
            }
        }

        return countries;
    }

    /**
     * Only the first character counts. Outside the China version, "france" gives "F". In the China
     * version the first letter of the character's pinyin is returned as is, without the
     * uppercasing applied in the other branch.
     */
    public String convertInitials(String country) {
        if (TextUtils.isEmpty(country)) {
            return "";
        }

        char firstChar = country.charAt(0);
        if (IxriZaCore.getChinaVersion()) {
            String pinyin = Pinyin.toPinyin(firstChar);
            if (pinyin != null && pinyin.length() > 0) {
                return String.valueOf(pinyin.charAt(0));
            }

            return "";
        }

        return String.valueOf(firstChar).toUpperCase();
    }
}
