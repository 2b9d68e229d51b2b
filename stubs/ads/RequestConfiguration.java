/*
 * Test device ids are dropped here, unlike the SDK, which keeps them.
 */
package ads;

import java.util.List;

/**
 * Stand-in for the ad SDK's request settings. The ad service is not rebuilt here.
 */
public class RequestConfiguration {

    public static class Builder {
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
