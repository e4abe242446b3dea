/*
 * Defines two constants, CUSTOMERS and VEHICLES, as a closed set of choices.
 */
package de.lanrerex.werkstatt

enum class CustomerVehicleKind { CUSTOMERS, VEHICLES }
