package org.a.a.a;

/**
 * Thrown when a TGC ID can't be read.
 */
public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
