package uniffi.lichat_core

// Native callback that clones a callback-interface handle and returns the new handle.
internal interface UniffiCallbackInterfaceClone : com.sun.jna.Callback {
    /**
     * JNA matches this signature to the native function pointer type.
     */
    public fun callback(`handle`: Long, ): Long
    
}
