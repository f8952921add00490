package app.event

/**
 * One event to send; [payload] is its content.
 */
class EventData(val payload: String)
