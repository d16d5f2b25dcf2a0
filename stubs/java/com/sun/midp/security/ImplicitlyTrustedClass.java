// Stand-in for the MIDP implementation's ImplicitlyTrustedClass.
package com.sun.midp.security;

public interface ImplicitlyTrustedClass {
    void initSecurityToken(SecurityToken token);
}
