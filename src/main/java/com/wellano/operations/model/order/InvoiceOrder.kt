/*
 * Pairs an optional OrderEx with a mutable selection flag, unselected by default.
 */
package com.wellano.operations.model.order

class InvoiceOrder(
    var select:Boolean = false,
    var order:OrderEx?=null
)
