/*
 * Holds no members and cannot be instantiated, because its only constructor is private.
 */
package com.zenreria;

public final class ZenreRiaResources {
    private ZenreRiaResources() {}
}
