/*
 * Turns a count summary into a no-argument callback that passes its publicId to onSelect.
 */
package de.lanrerex.werkstatt

import de.lanrerex.werkstatt.api.InventoryCountSummary

internal class SelectInventoryCountAction(
    private val onSelect: (String) -> Unit,
    private val item: InventoryCountSummary,
) : () -> Unit {
    override fun invoke() = onSelect(item.publicId)
}
