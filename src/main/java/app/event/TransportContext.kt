package app.event

/**
 * Where an event goes: [name] is the backend it is sent through.
 */
class TransportContext(val name: String)
