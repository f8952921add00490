// Stand-in for the data store library's obfuscated K.a0_2: the final state of a closed data store.
package K

class a0_2 : k0_2()
