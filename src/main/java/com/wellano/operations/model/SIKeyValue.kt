/*
 * Mutable key and id string pair that counts as empty only when the key has no characters,
 * whatever id holds.
 */
package com.wellano.operations.model

class SIKeyValue(key: String, id: String){
    var key = key
    var id = id
    fun isEmpty(): Boolean{
        return key.length == 0
    }
}
