// A plain stand-in for the Microsoft Java VM's security API (com.ms.security), which the
// applet's host supplied and no registry serves. A JVM with no security manager already
// grants what the applet asserts, so asserting a permission returns quietly.
package com.ms.security;

public class PolicyEngine {

    public static void assertPermission(PermissionID id) {
    }
}
