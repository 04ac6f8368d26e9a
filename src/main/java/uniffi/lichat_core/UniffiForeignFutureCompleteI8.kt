package uniffi.lichat_core

// Native callback that completes a foreign future with its result.
internal interface UniffiForeignFutureCompleteI8 : com.sun.jna.Callback {
    /**
     * JNA passes the result struct by value, matching the native signature.
     */
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureResultI8.UniffiByValue, )
    
}
