/*
 * Describes a unit kind by an optional string resource id for its label.
 */
package de.belravia.compose.unit

interface UnitType {
    val unit: Int?
}
