// Stands in for the TradPlus ad SDK's loaded-ad handle; it carries nothing here.
package com.tradplus.ads.base.bean;

public class TPBaseAd {
}
