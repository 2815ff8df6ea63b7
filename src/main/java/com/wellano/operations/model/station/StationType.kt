/*
 * A plain holder pairing a station type's id with its name.
 */
package com.wellano.operations.model.station

class StationType(var id:String,var name:String) {
}
