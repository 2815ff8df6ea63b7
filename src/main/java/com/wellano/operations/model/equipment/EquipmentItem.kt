/*
 * Open base class holding a name, an idnumber and a date; subclasses may override name.
 */
package com.wellano.operations.model.equipment

open class EquipmentItem(
        open var name: String,
        var idnumber: String,
        var date: String
)
