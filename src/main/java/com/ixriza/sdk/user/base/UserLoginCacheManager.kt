/*
 * Stores the list of accounts used on this device as JSON through PassportManager and reads it
 * back newest first. Every read parses the stored string afresh, and every write re-sorts by login
 * time, so the newest entry leads. parseUserInfo turns an AccountInfo into an entry stamped with
 * the current time. updateUserOrAdd and deleteCachedUser rewrite the whole list.
 */
package com.ixriza.sdk.user.base

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.email.EmailCacheService

/**
 * The accounts (email or mobile) logged in on this device, newest login first: the account dropdowns list them.
 */
class UserLoginCacheManager : EmailCacheService {

    /**
     * Read from storage on each access; nothing is held in memory.
     */
    val cachedUserList: List<UserListInfo>?
        get() = readUserList()

    companion object {
        @JvmStatic
        fun newInstance(): UserLoginCacheManager? = UserLoginCacheManager()

        @JvmStatic
        fun parseUserInfo(accountInfo: AccountInfo?): UserListInfo? {
            // An account needs a user id and either a name or a mobile number to be listed;
            // otherwise no entry is built.
            if (accountInfo == null || TextUtils.isEmpty(accountInfo.userId)
                    || (TextUtils.isEmpty(accountInfo.name) && TextUtils.isEmpty(accountInfo.mobile))) {
                return null
            }
            return UserListInfo().apply {
                userid = accountInfo.userId
                name = accountInfo.name
                mobile = accountInfo.mobile
                encryptMobile = accountInfo.encryptMobile
                regionCode = accountInfo.regionCode
                logintime = System.currentTimeMillis()
            }
        }

        /**
         * Puts the account first in the list (replacing its older entry).
         */
        @JvmStatic
        fun updateUserOrAdd(accountInfo: AccountInfo?) {
            val userInfo = parseUserInfo(accountInfo) ?: return
            // Any older entry with the same user id is dropped, then the new one, stamped with the
            // current time, is appended; the sort in saveUserList then moves it to the front.
            val list = readUserList().filter { it.userid != userInfo.userid }.toMutableList()
            list.add(userInfo)
            saveUserList(list)
        }

        /**
         * Removes the account from the list and forgets its saved sessions.
         */
        @JvmStatic
        fun deleteCachedUser(accountInfo: AccountInfo?) {
            if (accountInfo == null || TextUtils.isEmpty(accountInfo.userId)) {
                return
            }
            saveUserList(readUserList().filter { it.userid != accountInfo.userId })
            // Saved sessions are removed under both the account name and the user id.
            PassportManager.getInstance().removeAutoLoginSession(accountInfo.name)
            PassportManager.getInstance().removeAutoLoginSession(accountInfo.userId)
        }

        private fun readUserList(): List<UserListInfo> {
            val json = PassportManager.getInstance().cacheListInfo
            if (TextUtils.isEmpty(json)) {
                return emptyList()
            }
            // Unparsable JSON is logged and read as an empty list; null elements are dropped
            // before sorting.
            return try {
                Gson().fromJson<List<UserListInfo>>(json, object : TypeToken<List<UserListInfo>>() {}.type)
                        ?.filterNotNull()
                        ?.sortedByDescending { it.logintime }
                        ?: emptyList()
            } catch (e: Exception) {
                LogUtil.e(e.toString())
                emptyList()
            }
        }

        private fun saveUserList(list: List<UserListInfo>) {
            PassportManager.getInstance().saveUserList(Gson().toJson(list.sortedByDescending { it.logintime }))
        }
    }
}
