// Stand-in for the Mux core SDK's CustomerPlayerData (no registry here serves the Mux SDK).
package com.mux.stats.sdk.core.model;

public class CustomerPlayerData {
    private String environmentKey;

    public void setEnvironmentKey(String environmentKey) {
        this.environmentKey = environmentKey;
    }

    public String getEnvironmentKey() {
        return environmentKey;
    }
}
