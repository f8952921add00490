/*
 * Three independent flags, all false on creation; nothing here resets them.
 */
package obsavo

/** One reward request's outcome: settled once (finished), reward point reached, video watched. */
class RewardState {
    var finished = false
    var granted = false
    var videoCompleted = false
}
