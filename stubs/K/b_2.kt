// Stand-in for the data store library's obfuscated K.b_2: the error of a corrupt stored value.
package K

class b_2 : Exception()
