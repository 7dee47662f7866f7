// Stands in for the network error type of the TradPlus ad SDK's HTTP library.
package com.tradplus.ads.volley;

public class VolleyError extends Exception {
}
