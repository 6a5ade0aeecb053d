/*
 * Captures a posted status-bar notification into plain, comparable fields. The secondary
 * constructor reads the notification's own fields and converts its icons to LocalIcon. It then
 * pulls text, pictures, inbox lines and messages out of the extras. Style.fromNotification names
 * the template the notification was built with, but each style's fields are filled whenever their
 * extras are present, whatever style is detected. equals, hashCode and toString cover every field,
 * treating inboxLines by content.
 */
package com.teltalix.unnotification.database.counts

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.os.Bundle
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.MessagingStyle.Message
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.teltalix.unnotification.notification.NotificationHelper
import java.util.Arrays

/**
 * id is not set by the StatusBarNotification constructor, so it stays 0 unless assigned elsewhere.
 */
class LocalNotification(
    var id: Int = 0,
    var notificationId: Int = 0, // Notification's id in the operating system
    var packageName: String? = null,
    var appName: String? = null,
    var category: String? = null,
    var color: Int = 0,
    var contentInfo: String? = null,
    var subText: String? = null,
    var contentText: String? = null,
    var contentTitle: String? = null,
    var largeIcon: LocalIcon? = null,
    var number: Int = 0,
    var smallIcon: LocalIcon? = null,
    var ticker: String? = null,
    var timestamp: Long = 0,
    var style: Style? = null,
    // Big Picture Style
    var bigContentTitle: String? = null,
    var summaryText: String? = null,
    var bigPictureLargeIcon: Bitmap? = null,
    var bigPicture: Bitmap? = null,
    // Big Text Style
    var bigText: String? = null,
    // Inbox Style
    var inboxLines: Array<String>? = null,
    // Messaging Style
    var conversationTitle: String? = null,
    var messages: List<LocalMessage>? = null,
) {

    /**
     * A null sbn, or one without a notification, leaves every field at its default. The context is
     * used for the app label and for drawing icons into bitmaps.
     */
    constructor(context: Context, sbn: StatusBarNotification?) : this() {
        sbn?.notification?.let { n ->
            packageName = sbn.packageName
            notificationId = sbn.id
            // The label is looked up through NotificationHelper; a null label leaves appName null.
            appName = NotificationHelper.getAppLabel(context, sbn.packageName)?.toString()
            category = n.category
            color = n.color
            contentTitle = NotificationCompat.getContentTitle(n)?.toString()
            // createFromIconOrNullIfZeroResId gives null for a resource icon with id 0, which
            // leaves largeIcon null; the context is passed so LocalIcon can draw bitmap icons.
            largeIcon = n.getLargeIcon()?.let { IconCompat.createFromIconOrNullIfZeroResId(it)?.let { icon -> LocalIcon(icon, context) } }
            number = n.number
            smallIcon = n.smallIcon?.let { IconCompat.createFromIconOrNullIfZeroResId(it)?.let { icon -> LocalIcon(icon, context) } }
            ticker = n.tickerText?.toString()
            // when is the notification's timestamp field; it is quoted because when is a Kotlin
            // keyword.
            timestamp = n.`when`

            // The style is detected from the template name only; the extras below are read
            // whatever the result.
            style = Style.fromNotification(n)
            // With no extras, every field from here on keeps its default.
            NotificationCompat.getExtras(n)?.let { extras ->
                // Extras from Notification.Builder
                contentInfo = extras.getCharSequence(Notification.EXTRA_INFO_TEXT)?.toString()
                subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()
                contentText = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

                // Big Picture Style
                bigContentTitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG)?.toString()
                summaryText = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)?.toString()
                // The platform keeps the big large icon as an Icon, which is drawn to get its bitmap.
                bigPictureLargeIcon = when (val icon = extras.get(Notification.EXTRA_LARGE_ICON_BIG)) {
                    is Icon -> (icon.loadDrawable(context) as? BitmapDrawable)?.bitmap
                    else -> icon as? Bitmap
                }
                bigPicture = extras.getParcelable(Notification.EXTRA_PICTURE)

                // Big Text Style
                bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()

                // Inbox Style
                inboxLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.map { it.toString() }?.toTypedArray()

                // Messaging Style
                conversationTitle = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString()

                messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES)
                    ?.map {
                        // Each entry must be a Bundle or the cast throws ClassCastException. A
                        // missing "time" key reads as 0, and a missing "text" as null. Without "person"
                        // the sender's name is read from "sender", where the platform keeps it.
                        val bundle = it as Bundle
                        // The compat Message only carries the values: LocalMessage keeps its text,
                        // time and the person's name, and drops the rest of the Person.
                        LocalMessage(Message(
                            bundle.getCharSequence("text")?.toString(), // text
                            bundle.getLong("time"),  // time
                            bundle.getBundle("person")?.let { Person.fromBundle(it) } // sender (person)
                                ?: bundle.getCharSequence("sender")?.let { Person.Builder().setName(it).build() }
                        ))
                    }
            }
        }
    }

    /**
     * NORMAL is declared, but fromNotification never returns it; a notification with no recognised
     * template gets null.
     */
    enum class Style {
        NORMAL, BIG_PICTURE, BIG_TEXT, INBOX, MESSAGING;

        companion object {
            /**
             * Matches the template string case-insensitively, checking the names in this order and
             * taking the first hit. For example, "android.app.Notification$BigTextStyle" contains
             * "BigText" and gives BIG_TEXT. A missing template, or one not listed here such as a
             * decorated custom view style, gives null.
             */
            fun fromNotification(notification: Notification): Style? {
                val template = notification.extras?.getString(Notification.EXTRA_TEMPLATE)
                return when {
                    template != null && template.contains("BigPicture", true) -> BIG_PICTURE
                    template != null && template.contains("BigText", true) -> BIG_TEXT
                    template != null && template.contains("Inbox", true) -> INBOX
                    template != null && template.contains("Messaging", true) -> MESSAGING
                    else -> null
                }
            }
        }
    }

    /**
     * Compares all fields including id, so the same notification stored under two ids is unequal.
     * Icons use LocalIcon.equals, and inboxLines is compared by content. Messages use list
     * equality over the LocalMessage data class, which includes each timestamp.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalNotification) return false

        return id == other.id
                && notificationId == other.notificationId
                && packageName == other.packageName
                && appName == other.appName
                && category == other.category
                && color == other.color
                && contentInfo == other.contentInfo
                && subText == other.subText
                && contentText == other.contentText
                && contentTitle == other.contentTitle
                && largeIcon == other.largeIcon
                && number == other.number
                && smallIcon == other.smallIcon
                && ticker == other.ticker
                && timestamp == other.timestamp
                && style == other.style
                && bigContentTitle == other.bigContentTitle
                && summaryText == other.summaryText
                && bigPictureLargeIcon == other.bigPictureLargeIcon
                && bigPicture == other.bigPicture
                && bigText == other.bigText
                && inboxLines contentEquals other.inboxLines
                && conversationTitle == other.conversationTitle
                && messages == other.messages
    }

    /**
     * Folds every field equals uses, multiplying by 31 before each addition, so id 1 and
     * notificationId 2 give 1 * 31 + 2 = 33 before the next field. A null field adds 0, and
     * inboxLines uses contentHashCode to stay consistent with contentEquals.
     */
    override fun hashCode(): Int {
        var hashCode = id.hashCode()
        hashCode = 31 * hashCode + notificationId.hashCode()
        hashCode = 31 * hashCode + (packageName?.hashCode() ?: 0)
        hashCode = 31 * hashCode + (appName?.hashCode() ?: 0)
        hashCode = 31 * hashCode + (category?.hashCode() ?: 0)
        hashCode = 31 * hashCode + color.hashCode()
        hashCode = 31 * hashCode + (contentInfo?.hashCode() ?: 0)
        hashCode = 31 * hashCode + (subText?.hashCode() ?: 0)
        hashCode = 31 * hashCode + (contentText?.hashCode() ?: 0)
        hashCode = 31 * hashCode + (contentTitle?.hashCode() ?: 0)
        hashCode = 31 * hashCode + (largeIcon?.hashCode() ?: 0)
        hashCode = 31 * hashCode + number.hashCode()
        hashCode = 31 * hashCode + (smallIcon?.hashCode() ?: 0)
        hashCode = 31 * hashCode + (ticker?.hashCode() ?: 0)
        hashCode = 31 * hashCode + timestamp.hashCode()
        hashCode = 31 * hashCode + (style?.hashCode() ?: 0)
        hashCode = 31 * hashCode + (bigContentTitle?.hashCode() ?: 0)
        hashCode = 31 * hashCode + (summaryText?.hashCode() ?: 0)
        hashCode = 31 * hashCode + (bigPictureLargeIcon?.hashCode() ?: 0)
        hashCode = 31 * hashCode + (bigPicture?.hashCode() ?: 0)
        hashCode = 31 * hashCode + (bigText?.hashCode() ?: 0)
        hashCode = 31 * hashCode + (inboxLines?.contentHashCode() ?: 0)
        hashCode = 31 * hashCode + (conversationTitle?.hashCode() ?: 0)
        hashCode = 31 * hashCode + (messages?.hashCode() ?: 0)
        return hashCode
    }

    /**
     * inboxLines goes through Arrays.toString so its lines print instead of the array's identity.
     */
    override fun toString(): String {
        return "LocalNotification(id=$id, notificationId=$notificationId, packageName=$packageName, " +
                "appName=$appName, category=$category, color=$color, contentInfo=$contentInfo, " +
                "subText=$subText, contentText=$contentText, contentTitle=$contentTitle, " +
                "largeIcon=$largeIcon, number=$number, smallIcon=$smallIcon, ticker=$ticker, " +
                "timestamp=$timestamp, style=$style, bigContentTitle=$bigContentTitle, " +
                "summaryText=$summaryText, bigPictureLargeIcon=$bigPictureLargeIcon, bigPicture=$bigPicture, " +
                "bigText=$bigText, inboxLines=${Arrays.toString(inboxLines)}, " +
                "conversationTitle=$conversationTitle, messages=$messages)"
    }
}
