package uniffi.lichat_core

interface Disposable {
    fun destroy()

    companion object {
        fun destroy(vararg args: Any?) {
            for (object_ in args) {
                // Looks only one level deep. For maps only the values are disposed, and nested
                // collections are skipped.
                when (object_) {
                    is Disposable -> object_.destroy()
                    is ArrayList<*> -> object_.forEach { if(it is Disposable) { it.destroy() } }
                    is Map<*, *> -> object_.values.forEach { if(it is Disposable) { it.destroy() } }
                    is Iterable<*> -> object_.forEach { if(it is Disposable) { it.destroy() } }
                }
            }
        }
    }
}
