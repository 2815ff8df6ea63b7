/*
 * Mutable record holding a string id, a name and an integer proid, each set by the constructor.
 */
package com.wellano.operations.model

class ProvincesCity(id:String, name:String, proid:Int){
    var id = id
    var name = name
    var proid = proid
}
