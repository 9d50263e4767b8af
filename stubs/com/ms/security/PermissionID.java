// A plain stand-in for the Microsoft Java VM's security API (com.ms.security), which the
// applet's host supplied and no registry serves: only the permissions that mwSaveIE asserts.
package com.ms.security;

public class PermissionID {

    public static final PermissionID FILEIO = new PermissionID();
    public static final PermissionID SECURITY = new PermissionID();
    public static final PermissionID SYSTEM = new PermissionID();
    public static final PermissionID USERFILEIO = new PermissionID();
    public static final PermissionID NETIO = new PermissionID();
    public static final PermissionID CLIENTSTORE = new PermissionID();
    public static final PermissionID MULTIMEDIA = new PermissionID();
    public static final PermissionID REFLECTION = new PermissionID();
    public static final PermissionID SYSSTREAMS = new PermissionID();
    public static final PermissionID THREAD = new PermissionID();
}
