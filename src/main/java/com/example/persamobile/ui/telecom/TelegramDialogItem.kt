/*
 * Renders one Telegram dialog as a full-width, bordered card in a lazy list. Tapping the card
 * stores that dialog in the caller's shared activeDialog state, and TelegramDialogContent draws
 * what the card shows.
 */
package com.example.persamobile.ui.telecom

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.persamobile.data.models.TelegramDialog
import com.example.persamobile.theme.synapticCardBorder
import com.example.persamobile.theme.synapticSurface

/**
 * activeDialog belongs to the caller. This item only assigns it on tap and never reads or clears
 * it.
 */
@Composable
fun LazyItemScope.TelegramDialogItem(
    dialog: TelegramDialog,
    activeDialog: MutableState<TelegramDialog?>
) {
    // The border and the card shape both use a 14.dp corner radius, so the outline follows the
    // card's rounded edges.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { activeDialog.value = dialog }
            .border(1.dp, synapticCardBorder, RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = synapticSurface)
    ) {
        // TelegramDialogContent gets only the dialog, not the selection state.
        TelegramDialogContent(dialog)
    }
}
