/*
 * Passes Device objects across the FFI as 64-bit Long handles, both directly and inside buffers.
 */
package uniffi.lichat_core

import java.nio.ByteBuffer

// A Device crosses the FFI as its handle.
public object FfiConverterTypeDevice: FfiConverter<Device, Long> {

    /**
     * Lowering passes the value from uniffiCloneHandle rather than a stored field, and write
     * reuses this path for buffers.
     */
    override fun lower(value: Device): Long {
        return value.uniffiCloneHandle()
    }

    /**
     * Lifting wraps the incoming handle in a new Device.
     */
    override fun lift(value: Long): Device {
        return Device(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Device {
        return lift(buf.getLong())
    }

    /**
     * Always 8 bytes, the width of the Long handle.
     */
    override fun allocationSize(value: Device) = 8UL

    override fun write(value: Device, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
