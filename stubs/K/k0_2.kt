// Stand-in for the data store library's obfuscated K.k0_2: the base of the states a data store's
// cache can be in.
package K

abstract class k0_2
