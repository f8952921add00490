package app.channel

/**
 * A task of the given kind for [device], run on the device's worker thread; kind 3, the only one
 * built, has no work of its own in this program.
 */
class DeviceTask(val kind: Int, val device: Device) : Runnable {
    override fun run() {
    }
}
