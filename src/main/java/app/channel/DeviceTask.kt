/*
 * run() is empty, so scheduling this task changes no state.
 */
package app.channel

/**
 * A task for [device], run on the device's worker thread; it has no work of its own in this
 * program.
 */
class DeviceTask(val device: Device) : Runnable {
    override fun run() {
    }
}
