/*
 * Lets objects be released through destroy(). The companion destroys each Disposable argument and
 * any Disposable elements of lists, map values and other iterables, and ignores everything else.
 */
package uniffi.lichat_core

interface Disposable {
    fun destroy()

    companion object {
        fun destroy(vararg args: Any?) {
            for (arg in args) {
                when (arg) {
                    is Disposable -> arg.destroy()
                    is ArrayList<*> -> arg.forEach { if(it is Disposable) { it.destroy() } }
                    is Map<*, *> -> arg.values.forEach { if(it is Disposable) { it.destroy() } }
                    is Iterable<*> -> arg.forEach { if(it is Disposable) { it.destroy() } }
                }
            }
        }
    }
}
