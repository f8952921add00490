// Stand-in for the data store library's obfuscated K.c0_2: the state of a failed read, with the
// version it failed at and the error.
package K

class c0_2(val version: Int, val error: Throwable) : k0_2()
