/*
 * A two-value state: a loading view is either LOADING or UNLOADING.
 */
package status

/**
 * The two phases of CircleLoadingView.
 */
enum class LoadingStatus {
    LOADING,
    UNLOADING
}
