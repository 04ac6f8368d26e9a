package uniffi.lichat_core

// Native callback that frees a callback-interface handle.
internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    /**
     * The handle is a plain Long, with the same width as in Clone.
     */
    public fun callback(`handle`: Long, )
    
}
