// Stands in for the TradPlus ad SDK's ad info: here it only names the ad unit.
package com.tradplus.ads.base.bean;

public class TPAdInfo {
    public String unitId;

    public TPAdInfo(String unitId) {
        this.unitId = unitId;
    }
}
