/*
 * Builds a request that holds nothing.
 */
package ads;

/**
 * Stand-in for the ad SDK's ad request. The ad service is not rebuilt here: a request asks for nothing.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
