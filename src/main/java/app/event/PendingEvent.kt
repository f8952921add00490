package app.event

/**
 * An event record waiting to be sent; DispatchTask does not keep it.
 */
class PendingEvent
