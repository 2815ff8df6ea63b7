/*
 * Pairs a brand id with its name as a plain holder with no behaviour.
 */
package com.wellano.operations.model.equipment

class EquipmentBrand(
        var id: String,
        var name: String
)
