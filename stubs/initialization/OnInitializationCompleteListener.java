/*
 * Receives the status once initialization has finished.
 */
package initialization;

/**
 * Stand-in for the ad SDK's initialization callback.
 */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
