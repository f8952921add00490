// Stand-in for the data store library's obfuscated s2.c_2: a read state paired with whether the
// read held the version lock.
package s2

import K.k0_2

class c_2(val state: k0_2, val locked: Boolean)
