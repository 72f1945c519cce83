/*
 * Carries one country row of the mobile area-code list: its region and area codes, display name,
 * icon, number pattern, and hot and default flags. There are no setters, so the values stay as
 * constructed.
 */
package com.ixriza.sdk.user.base.model;

/**
 * A country of the mobile area-code list (asset seed and server list).
 */
public class CountryMobileAreaCodeInfo {

    private String regionCode;
    private String areaCode;
    private String countryName;
    private String icon;
    /**
     * CheckUtil.checkMobile matches the whole mobile against this pattern, and accepts any digits
     * when the pattern is empty.
     */
    private String regex;
    private boolean hot;
    private boolean defaultCountry;

    public CountryMobileAreaCodeInfo() {
    }

    /**
     * Stores each argument as given, with no checks, so nulls are kept.
     */
    public CountryMobileAreaCodeInfo(String regionCode, String areaCode, String countryName, String icon,
                                     String regex, boolean hot, boolean defaultCountry) {
        this.regionCode = regionCode;
        this.areaCode = areaCode;
        this.countryName = countryName;
        this.icon = icon;
        this.regex = regex;
        this.hot = hot;
        this.defaultCountry = defaultCountry;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getIcon() {
        return icon;
    }

    public String getRegex() {
        return regex;
    }

    public boolean isHot() {
        return hot;
    }

    public boolean isDefaultCountry() {
        return defaultCountry;
    }
}
