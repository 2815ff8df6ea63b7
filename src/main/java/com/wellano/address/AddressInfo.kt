/*
 * Holds a mutable address string paired with a name.
 */
package com.wellano.address

class AddressInfo(
        var address: String,
        var name: String
)
