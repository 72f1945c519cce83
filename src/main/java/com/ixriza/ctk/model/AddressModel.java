/*
 * Immutable holder of one IP address string, which toString prints with its field name.
 */
package com.ixriza.ctk.model;

/**
 * 域名对应的一个IP地址
 */
public class AddressModel {

    private final String ip;

    public AddressModel(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    @Override
    public String toString() {
        return "AddressModel{ip='" + ip + "'}";
    }
}
