package app.plugin

import io.flutter.plugin.common.MethodChannel

/**
 * Holds the Flutter channel calls are sent through, or null when there is none.
 */
class ChannelHolder(val channel: MethodChannel?)
