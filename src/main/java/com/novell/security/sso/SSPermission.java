package com.novell.security.sso;

import java.security.BasicPermission;

/**
 * Permission that SecretStore checks before an operation: "read" or "admin".
 */
public final class SSPermission extends BasicPermission {
    static final long serialVersionUID = -5061396451232906367L;

    public SSPermission(String name) {
        super(name);
    }
}
