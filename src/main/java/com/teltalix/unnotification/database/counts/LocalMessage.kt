/*
 * Holds the text, timestamp and sender name of one messaging-style message, copied as plain
 * strings from a compat Message.
 */
package com.teltalix.unnotification.database.counts

import androidx.core.app.NotificationCompat.MessagingStyle.Message

data class LocalMessage(val text: String? = null, private val timestamp: Long = 0, val personName: String? = null) {

    constructor(message: Message) : this(
        message.getText()?.toString(),
        message.getTimestamp(),
        message.getPerson()?.getName()?.toString()
    )
}
