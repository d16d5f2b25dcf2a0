// Stand-in for the MIDP implementation's SecurityToken: an opaque value handed to trusted classes.
package com.sun.midp.security;

/**
 * Empty here, whereas the MIDP implementation's SecurityToken carries permission-check methods.
 */
public final class SecurityToken {
}
