/*
 * Fills one recycled RecyclerView row from a LocalNotification through a default bind method that
 * implementers of the interface inherit. The method first sets the fields every notification
 * shares: the tinted small icon, an app name and date header, the title, text, summary, large icon
 * and category chip. It then hides the big picture and message container, and the style branch at
 * the end may overwrite any of the earlier values. Every view is looked up by id and reached
 * through a safe call, so a layout without one of these ids just skips that step. Visibility is
 * set explicitly on every path because a reused holder would otherwise keep whatever the previous
 * notification showed.
 */
package com.teltalix.unnotification.ui

import android.app.Notification
import android.graphics.Color
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.view.ViewGroup
import android.content.res.ColorStateList
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.isVisible
import com.teltalix.unnotification.R
import com.teltalix.unnotification.ResourceIds
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.util.dpToPixel
import com.teltalix.unnotification.util.getColorFromAttribute
import com.teltalix.unnotification.util.getMediumDateTimeFormat
import com.teltalix.unnotification.util.logE
import com.teltalix.unnotification.util.toHtml
import java.util.Calendar

interface NotificationClickHandler {

    fun bind(
        adapter: RecyclerView.Adapter<*>,
        holder: ItemViewHolder,
        localNotification: LocalNotification,
        position: Int
    ) {
        // A notification color of Color.TRANSPARENT means the notification has no accent color, so
        // the theme's colorOnBackground is used instead. The tint is set here, before loadDrawable
        // below, so the drawable that is loaded already carries it.
        if (localNotification.color != Color.TRANSPARENT) {
            localNotification.smallIcon?.iconCompat?.setTint(localNotification.color)
        } else {
            try {
                val typedValue = TypedValue()
                // The styled attribute array is recycled before setTint, once its single color has
                // been read. getColor falls back to 0 when the attribute cannot be resolved. If
                // this lookup throws, the error is only logged and the icon stays untinted.
                holder.itemView.context.obtainStyledAttributes(typedValue.data, intArrayOf(R.attr.colorOnBackground)).apply {
                    val color = getColor(0, 0)
                    recycle()
                    localNotification.smallIcon?.iconCompat?.setTint(color)
                }
            } catch (t: Throwable) {
                logE("Error getting color from attribute", t)
            }
        }

        val appIcon = localNotification.smallIcon?.iconCompat?.loadDrawable(holder.itemView.context)
        holder.itemView.findViewById<ImageView>(ResourceIds.appIcon)?.setImageDrawable(appIcon)

        val appName = localNotification.appName
        // Produces the suffix that follows the app name, a bullet and then the medium date and
        // time. If formatting fails, the header becomes the app name alone, because the suffix is
        // then an empty string.
        val dateTime = try {
            val time = Calendar.getInstance().apply {
                timeInMillis = localNotification.timestamp
            }
            " \u2022 " +
                    getMediumDateTimeFormat()
                        .format(time.time)
        } catch (t: Throwable) {
            logE("Error parsing date", t)
            ""
        }
        holder.itemView.findViewById<TextView>(ResourceIds.appName)?.text = appName + dateTime
        // The header text follows the same rule as the icon tint: the notification's own color
        // when it has one, otherwise the theme's secondary text color.
        if (localNotification.color != Color.TRANSPARENT) {
            holder.itemView.findViewById<TextView>(ResourceIds.appName)?.setTextColor(localNotification.color)
        } else {
            holder.itemView.findViewById<TextView>(ResourceIds.appName)?.setTextColor(
                holder.itemView.context.getColorFromAttribute(
                    android.R.attr.textColorSecondary
                )
            )
        }

        holder.itemView.findViewById<TextView>(ResourceIds.title)?.text = localNotification.contentTitle
        holder.itemView.findViewById<TextView>(ResourceIds.title)?.let { it.isVisible = true }
        // Text and summary are hidden when null or blank, so empty lines take no space in the row.
        holder.itemView.findViewById<TextView>(ResourceIds.text)?.text =
            localNotification.contentText?.toHtml()
        holder.itemView.findViewById<TextView>(ResourceIds.text)?.let {
            it.isVisible = localNotification.contentText.isNullOrBlank().not()
        }
        holder.itemView.findViewById<TextView>(ResourceIds.summary)?.text =
            localNotification.summaryText?.toHtml()
        holder.itemView.findViewById<TextView>(ResourceIds.summary)?.let {
            it.isVisible = localNotification.summaryText.isNullOrBlank().not()
        }
        // Resets any line limit on the text, which can hold whole inbox or big-text bodies further
        // down.
        holder.itemView.findViewById<TextView>(ResourceIds.text)?.maxLines = Int.MAX_VALUE

        // Any non-null bigContentTitle replaces the plain content title, even one that is blank.
        localNotification.bigContentTitle?.let {
            holder.itemView.findViewById<TextView>(ResourceIds.title)?.text = it
        }

        // The large icon is shown only when a drawable actually loads. The BIG_PICTURE branch
        // below may later replace it.
        val largeIcon = localNotification.largeIcon?.iconCompat?.loadDrawable(holder.itemView.context)
        holder.itemView.findViewById<ImageView>(ResourceIds.largeIcon)?.setImageDrawable(largeIcon)
        holder.itemView.findViewById<ImageView>(ResourceIds.largeIcon)?.let {
            it.isVisible = largeIcon != null
        }

        // Category
        localNotification.category.let { category ->
            if (!category.isNullOrBlank()) {
                holder.itemView.findViewById<TextView>(ResourceIds.category)?.let { it.isVisible = true }
                // Both ids are assigned in every branch of the when. The value -1 marks an unknown
                // category.
                val categoryText: Int
                val categoryColor: Int
                when (category) {
                    Notification.CATEGORY_ALARM -> {
                        categoryText = R.string.notification_category_alarm
                        categoryColor = R.color.notification_category_alarm
                    }
                    Notification.CATEGORY_CALL -> {
                        categoryText = R.string.notification_category_call
                        categoryColor = R.color.notification_category_call
                    }
                    Notification.CATEGORY_EMAIL -> {
                        categoryText = R.string.notification_category_email
                        categoryColor = R.color.notification_category_email
                    }
                    Notification.CATEGORY_ERROR -> {
                        categoryText = R.string.notification_category_error
                        categoryColor = R.color.notification_category_error
                    }
                    Notification.CATEGORY_EVENT -> {
                        categoryText = R.string.notification_category_event
                        categoryColor = R.color.notification_category_event
                    }
                    Notification.CATEGORY_MESSAGE -> {
                        categoryText = R.string.notification_category_message
                        categoryColor = R.color.notification_category_message
                    }
                    Notification.CATEGORY_NAVIGATION -> {
                        categoryText = R.string.notification_category_navigation
                        categoryColor = R.color.notification_category_navigation
                    }
                    Notification.CATEGORY_PROMO -> {
                        categoryText = R.string.notification_category_promo
                        categoryColor = R.color.notification_category_promo
                    }
                    Notification.CATEGORY_PROGRESS -> {
                        categoryText = R.string.notification_category_progress
                        categoryColor = R.color.notification_category_progress
                    }
                    Notification.CATEGORY_RECOMMENDATION -> {
                        categoryText = R.string.notification_category_recommendation
                        categoryColor = R.color.notification_category_recommendation
                    }
                    Notification.CATEGORY_REMINDER -> {
                        categoryText = R.string.notification_category_reminder
                        categoryColor = R.color.notification_category_reminder
                    }
                    Notification.CATEGORY_SERVICE -> {
                        categoryText = R.string.notification_category_service
                        categoryColor = R.color.notification_category_service
                    }
                    Notification.CATEGORY_SOCIAL -> {
                        categoryText = R.string.notification_category_social
                        categoryColor = R.color.notification_category_social
                    }
                    Notification.CATEGORY_STATUS -> {
                        categoryText = R.string.notification_category_status
                        categoryColor = R.color.notification_category_status
                    }
                    Notification.CATEGORY_SYSTEM -> {
                        categoryText = R.string.notification_category_system
                        categoryColor = R.color.notification_category_system
                    }
                    else -> {
                        // A category outside the Notification.CATEGORY_ constants listed above
                        // gets no chip. The -1 marker also stops the block below from calling
                        // setText or getColor with an invalid resource id.
                        categoryText = -1
                        categoryColor = -1
                        holder.itemView.findViewById<TextView>(ResourceIds.category)?.let {
                            it.isVisible = false
                        }
                    }
                }
                if (categoryText != -1) {
                    // The chip's background tint is a color resource paired with each category, so
                    // the label and its color always change together.
                    holder.itemView.findViewById<TextView>(ResourceIds.category)?.setText(categoryText)
                    holder.itemView.findViewById<TextView>(ResourceIds.category)
                        ?.backgroundTintList = ColorStateList.valueOf(
                        holder.itemView.context.getColor(
                            categoryColor
                        )
                    )
                }
            } else {
                // A null or blank category hides the chip, so the chip from a previous row is not
                // left showing.
                holder.itemView.findViewById<TextView>(ResourceIds.category)?.let { it.isVisible = false }
            }
        }

        // Only shown if the notification is BigPictureStyle
        holder.itemView.findViewById<ImageView>(ResourceIds.bigPicture)?.let { it.isVisible = false }
        // Both views are hidden by default, and only the BIG_PICTURE and MESSAGING branches turn
        // them back on. Without this, a recycled holder would keep showing a picture or messages
        // from another notification.
        holder.itemView.findViewById<LinearLayout>(ResourceIds.messages)?.let { it.isVisible = false }

        when (localNotification.style) {
            LocalNotification.Style.INBOX -> {
                // Appends the inbox lines to the text already set, each separated by two HTML line
                // breaks, and re-parses the whole string as HTML. For example, text "A" with lines
                // ["x", "y"] becomes "A<br><br>x<br><br>y". When there are no inbox lines, the
                // string ends with just the two trailing breaks. The existing text is turned into
                // a plain string first, so any earlier HTML formatting is lost.
                holder.itemView.findViewById<TextView>(ResourceIds.text)?.text =
                    StringBuilder((holder.itemView.findViewById<TextView>(ResourceIds.text)?.text?.toString()
                        ?: ""))
                        .append("<br><br>")
                        .append(localNotification.inboxLines?.joinToString("<br><br>").orEmpty())
                        .toString()
                        .toHtml()
                // The text is forced visible here even when contentText was blank, because the
                // inbox lines alone may carry the content.
                holder.itemView.findViewById<TextView>(ResourceIds.text)?.let { it.isVisible = true }
            }
            LocalNotification.Style.BIG_PICTURE -> {
                // The bitmap set here replaces the large icon drawable set earlier. The view is
                // shown only when the bitmap is non-null, which hides it even if a large icon had
                // loaded.
                holder.itemView.findViewById<ImageView>(ResourceIds.largeIcon)?.setImageBitmap(
                    localNotification.bigPictureLargeIcon
                )
                holder.itemView.findViewById<ImageView>(ResourceIds.largeIcon)?.let {
                    it.isVisible = localNotification.bigPictureLargeIcon != null
                }
                holder.itemView.findViewById<ImageView>(ResourceIds.bigPicture)?.setImageBitmap(
                    localNotification.bigPicture
                )
                holder.itemView.findViewById<ImageView>(ResourceIds.bigPicture)?.let {
                    it.isVisible = localNotification.bigPicture != null
                }
            }
            LocalNotification.Style.BIG_TEXT -> {
                // The body is replaced entirely by bigText and made visible even if bigText is
                // null.
                holder.itemView.findViewById<TextView>(ResourceIds.text)?.text =
                    localNotification.bigText?.toHtml()
                holder.itemView.findViewById<TextView>(ResourceIds.text)?.let { it.isVisible = true }
            }
            LocalNotification.Style.MESSAGING -> {
                // Title and text are hidden first. The branches below show again only what the
                // message count calls for.
                holder.itemView.findViewById<TextView>(ResourceIds.title)?.let { it.isVisible = false }
                holder.itemView.findViewById<TextView>(ResourceIds.text)?.let { it.isVisible = false }
                // Clear old views
                holder.itemView.findViewById<LinearLayout>(ResourceIds.messages)?.removeAllViews()
                // A single message, or none at all, is shown through the ordinary title and text
                // views. Only two or more messages build a conversation list.
                if ((localNotification.messages?.size ?: 0) > 1) {
                    // Show conversation title if available
                    if (!localNotification.conversationTitle.isNullOrBlank()) {
                        // Without a non-blank conversation title, the title stays hidden as set
                        // above.
                        holder.itemView.findViewById<TextView>(ResourceIds.title)?.let {
                            it.isVisible = true
                        }
                        holder.itemView.findViewById<TextView>(ResourceIds.title)?.text =
                            localNotification.conversationTitle
                    }

                    // The container was cleared of earlier child views above. Without that, each
                    // bind of a recycled holder would append the new rows after the old ones.
                    holder.itemView.findViewById<LinearLayout>(ResourceIds.messages)?.let {
                        it.isVisible = true
                    }
                    // Add messages
                    localNotification.messages?.forEach { localMessage ->
                        val ll = LinearLayout(holder.itemView.context).apply {
                            layoutParams = ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            orientation = LinearLayout.HORIZONTAL

                            // A message without a sender name gets only the text view, which keeps
                            // its 8 dp start margin.
                            if (localMessage.personName != null) {
                                addView(AppCompatTextView(context).apply {
                                    layoutParams = LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    )
                                    text = localMessage.personName
                                    setTextAppearance(R.style.NotificationText_Title)
                                })
                            }
                            addView(AppCompatTextView(context).apply {
                                layoutParams = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                ).apply {
                                    // The 8 dp margin is converted to pixels for the current
                                    // screen density.
                                    marginStart = context.dpToPixel(8)
                                }
                                text = localMessage.text?.toHtml()
                                // The text size is set before setTextAppearance, which may replace
                                // it with the style's own size.
                                textSize = 14f
                                setTextAppearance(R.style.NotificationText_Info)
                            })
                        }
                        holder.itemView.findViewById<LinearLayout>(ResourceIds.messages)
                            ?.addView(ll)
                    }
                } else {
                    // Use regular content title/text
                    holder.itemView.findViewById<TextView>(ResourceIds.text)?.let { it.isVisible = true }

                    // With an empty or null message list, message is null, so the title is hidden
                    // and the text becomes null while staying visible.
                    val message = localNotification.messages?.firstOrNull()
                    if (message?.personName != null) {
                        holder.itemView.findViewById<TextView>(ResourceIds.title)?.let {
                            it.isVisible = true
                        }
                        holder.itemView.findViewById<TextView>(ResourceIds.title)?.text =
                            message.personName
                    } else {
                        holder.itemView.findViewById<TextView>(ResourceIds.title)?.let {
                            it.isVisible = false
                        }
                    }

                    // The text of the first message replaces any content text that was set
                    // earlier.
                    holder.itemView.findViewById<TextView>(ResourceIds.text)?.text =
                        message?.text?.toHtml()
                }

            }
            else -> {
            }
        }
    }
}
