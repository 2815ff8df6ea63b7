/*
 * Serves one process-wide Registry, created eagerly as a RegistryImpl.
 */
package com.pelmelin.support.registry;

public class RegistryHolder {

    private static final Registry instance = new RegistryImpl();

    public static final Registry getInstance() {
        return instance;
    }
}
