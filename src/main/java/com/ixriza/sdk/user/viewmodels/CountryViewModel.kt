/*
 * Serves country and area-code data from CountryDBManager to the UI through LiveData.
 * buildCountryList assembles one flat list that mixes String section headers with
 * CountryMobileAreaCodeInfo rows. The search methods post query results into the same or a
 * separate LiveData. postValue lets these calls run off the main thread.
 */
package com.ixriza.sdk.user.viewmodels

import androidx.lifecycle.ViewModel

import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.country.db.CountryDBManager
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.util.NoStickyLiveData

class CountryViewModel : ViewModel() {
    private val countryManager by lazy { CountryDBManager.getInstance() }
    val countriesLiveData by lazy { NoStickyLiveData<List<Any>>() }
    val searchSingleCountryLiveData by lazy { NoStickyLiveData<CountryMobileAreaCodeInfo?>() }

    private fun getCountryDBManager(): CountryDBManager {
        return countryManager
    }

    /**
     * 构造国家列表
     */
    fun buildCountryList(hotTag: String, initiallessTag: String) {

        val allCountries = getCountryDBManager().allCountries()
        val hotCountries = getCountryDBManager().hotCountries()

        val finalList = mutableListOf<Any>()
        // The hot section and its header are left out when there are no hot countries.
        if (!hotCountries.isEmpty()) {
            finalList.add(hotTag)
            finalList.addAll(hotCountries)
        }


        val countriesByInitial = sortedMapOf<String, MutableList<CountryMobileAreaCodeInfo>>()
        for (item in allCountries) {
            // A null initial is stored under the empty key, which is pulled out below.
            val key = CountryManager.getInstance().convertInitials(item.countryName) ?: ""
            var value = countriesByInitial[key]
            if (value == null) {
                value = mutableListOf()
                countriesByInitial[key] = value
            }
            value.add(item)
        }


        // The empty key sorts first in the map, so removing it moves countries without an initial
        // to the end. Example: keys "", "A", "B" give A rows, B rows, then initiallessTag and the
        // rest.
        val initiallessCountries = countriesByInitial.remove("")

        countriesByInitial.forEach { entry ->
            finalList.add(entry.key)
            finalList.addAll(entry.value)
        }
        if (!initiallessCountries.isNullOrEmpty()) {
            finalList.add(initiallessTag)
            finalList.addAll(initiallessCountries)
        }

        countriesLiveData.postValue(finalList)
    }

    fun openDatabase() {
        getCountryDBManager().openDatabase()
    }

    fun closeDatabase() {
        getCountryDBManager().closeDatabase()
    }

    fun searchCountries(keyword: String) {
        val list = getCountryDBManager().searchCountries(keyword)
        // Posts the search result as returned, with no headers, replacing whatever list was last
        // posted.
        countriesLiveData.postValue(list)
    }

    fun searchCountry(areaCode: String) {
        val searchCountry = getCountryDBManager().searchCountry(areaCode)
        searchSingleCountryLiveData.postValue(searchCountry)
    }
}
