package uniffi.lichat_core

// FfiConverter that uses RustBuffer as the FFI type.
public interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    /**
     * Lift and lower both go through the RustBuffer helpers inherited from FfiConverter.
     */
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}
