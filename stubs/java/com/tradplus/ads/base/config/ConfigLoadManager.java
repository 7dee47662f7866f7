// Stands in for the TradPlus ad SDK's config loader: keeps per-unit configs in memory (no server is asked);
// loadConfig reports the kept config, or null when the unit has none.
package com.tradplus.ads.base.config;

import com.tradplus.ads.network.response.ConfigResponse;
import com.tradplus.ads.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class ConfigLoadManager {
    private static ConfigLoadManager instance;
    private final Map<String, ConfigResponse> configs = new HashMap<>();

    public static synchronized ConfigLoadManager getInstance() {
        if (instance == null) {
            instance = new ConfigLoadManager();
        }
        return instance;
    }

    public synchronized ConfigResponse getLocalConfigResponse(String unitId) {
        return configs.get(unitId);
    }

    public synchronized void setLocalConfigResponse(String unitId, ConfigResponse response) {
        configs.put(unitId, response);
    }

    public void loadConfig(String unitId, ConfigLoadListener listener) {
        // The answer comes at once on the caller's thread and onFailed is never called in this
        // stub, unlike the SDK loader, which fetches the config and can report a failure.
        listener.onSuccess(getLocalConfigResponse(unitId));
    }

    public interface ConfigLoadListener {
        void onSuccess(ConfigResponse configResponse);

        void onFailed(VolleyError error);
    }
}
