package app.channel

import scheduling.Scheduler

/**
 * A device whose tasks run on its own worker thread.
 */
class Device(val workerThread: Scheduler)
