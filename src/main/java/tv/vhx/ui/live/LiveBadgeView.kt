package tv.vhx.ui.live

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.valrebex.player.ott.models.video.LiveStatus
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveInfo

/** A badge telling whether a live item is on now, or when it comes or that it is over. */
class LiveBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val labelTextView: TextView? = TextView(context).apply { setTextColor(Color.WHITE) }.also { addView(it) }

    /**
     * The setter does not run for this initial value. Text and background stay unset until the
     * first assignment.
     */
    var state: State = State.Offline("")
        set(value) {
            field = value
            labelTextView?.text = value.label
            // Only Live is red; every offline state is dark grey.
            setBackgroundColor(if (value is State.Live) Color.RED else Color.DKGRAY)
        }

    sealed class State(val label: String) {
        class Live(label: String) : State(label)
        class Offline(label: String) : State(label)
    }
}

/** Featured cells show the scheduled time as well as the date. */
fun LiveInfo.toLiveBadgeViewState(isFeatured: Boolean): LiveBadgeView.State = when (status) {
    // Started shows the live label on red.
    LiveStatus.STARTED -> LiveBadgeView.State.Live(VHXApplication.getString(R.string.live_badge_live_text))
    LiveStatus.ENDED -> LiveBadgeView.State.Offline(VHXApplication.getString(R.string.video_player_live_event_ended_text))
    // The stream dropped: still live, shown greyed.
    LiveStatus.DISCONNECTED -> LiveBadgeView.State.Offline(VHXApplication.getString(R.string.live_badge_live_text))
    // Pending shows the scheduled date, plus the time on featured cells. Without a schedule date
    // it shows the schedule button text.
    LiveStatus.PENDING -> LiveBadgeView.State.Offline(scheduleDate?.let {
        val flags = if (isFeatured) DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME else DateUtils.FORMAT_SHOW_DATE
        DateUtils.formatDateTime(VHXApplication.context, it.time, flags)
    } ?: VHXApplication.getString(R.string.browse_featured_schedule_button))
}
