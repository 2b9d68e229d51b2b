package initialization;

/**
 * Stand-in for the ad SDK's initialization status. The ad service is not rebuilt here.
 */
public class InitializationStatus {
}
