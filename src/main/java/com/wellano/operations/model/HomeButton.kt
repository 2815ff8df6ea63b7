/*
 * Mutable holder pairing a resource id, name, isHot flag and actionID for one button.
 */
package com.wellano.operations.model

class HomeButton(resID: Int, name:String, isHot: Boolean, actionID: Int){
    var resID = resID
    var name = name
    var isHot = isHot
    var actionID = actionID
}
