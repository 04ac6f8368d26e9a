package uniffi.lichat_core

// A java.lang.ref.Cleaner registration as a UniffiCleaner.Cleanable.
internal class JavaLangRefCleanable(
    val cleanable: java.lang.ref.Cleaner.Cleanable
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
