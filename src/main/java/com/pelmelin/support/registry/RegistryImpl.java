/*
 * Empty Registry implementation, the one RegistryHolder hands out.
 */
package com.pelmelin.support.registry;

public class RegistryImpl implements Registry {

}
