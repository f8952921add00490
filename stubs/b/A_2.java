// Stand-in for an obfuscated library class (b.A_2): the back dispatcher n registers an observer for.
package b;

public class A_2 {
}
