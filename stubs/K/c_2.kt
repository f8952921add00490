// Stand-in for the data store library's obfuscated K.c_2: the state holding a read value, the
// hash it had when read (c) and the version it was read at.
package K

class c_2(val c: Int, val version: Int, val b: Any?) : k0_2()
