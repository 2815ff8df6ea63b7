/*
 * Empty interface shared by the registry holder and its implementation.
 */
package com.pelmelin.support.registry;

public interface Registry {

}
