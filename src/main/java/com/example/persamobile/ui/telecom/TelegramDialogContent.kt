/*
 * Lays out one Telegram dialog as a single row: the dialog name over a one-line preview of its
 * last message, followed by a round badge with its unread count, drawn only from the given
 * TelegramDialog.
 */
package com.example.persamobile.ui.telecom

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.persamobile.data.models.TelegramDialog
import com.example.persamobile.theme.synapticCyan
import com.example.persamobile.theme.synapticTextSecondary

/**
 * Inside of one dialog card: the name and last message on the left, the unread count on the right.
 */
@Composable
fun TelegramDialogContent(dialog: TelegramDialog) {
    Row(
        modifier = Modifier.padding(14.dp).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all width left after the spacer and badge, so long
        // names or previews shrink instead of pushing the badge off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(dialog.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // A null last message shows the placeholder; maxLines 1 cuts longer previews to one
            // line.
            Text(
                text = dialog.lastMessage ?: "Henüz mesaj yok",
                color = synapticTextSecondary,
                fontSize = 12.sp,
                maxLines = 1
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        // Okunmamış mesaj sayısı rozeti
        Surface(shape = CircleShape, color = Color(0x3000DAF8)) {
            // The count is shown as is, so a dialog with no unread messages still shows a badge
            // with 0.
            Text(
                text = "${dialog.unreadCount}",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                color = synapticCyan,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
