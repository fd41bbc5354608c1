/*
 * Drives the browse screen under Robolectric. HomeActivity is started to check the home rows, and
 * single featured cells are built by creating a BrowseRowItemsAdapter view holder and binding
 * items from collection 10's first page into it. The assertions read texts and visibilities off
 * each cell. They cover series, video and live-event layouts with their locks, a reused holder
 * after a live event starts, and the My List toggle. StandInServer.use() sits in init so that it
 * runs before the activity and featured initialisers, which Kotlin evaluates in declaration order.
 */
package tv.vhx.browse

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.controllers.UserController
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.testing.StandInServer
import tv.vhx.testing.await
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
class BrowseFragmentTest {
    init {
        StandInServer.use()
    }

    private val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    /**
     * Page 1 of collection 10, with up to 10 items and metadata. The tests index into it, and
     * their assertions treat 0 as a series, 2 as a live event and 4 as a video.
     */
    private val featured = BrandInteractor.siteApiClient.collection(10).items(1, 10, true).blockingFirst().items

    /** A featured cell bound to items, one after another. */
    private fun cell(vararg items: Item): View {
        val parent = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        val type = BrowseRowItemsAdapter.RowViewType.FeaturedRowViewType
        // Every item is bound into the same holder in turn, so a test can check what a reused cell
        // shows after an earlier bind. The adapter's trailing lambda does nothing here.
        val holder: RecyclerView.ViewHolder = BrowseRowItemsAdapter(Collection(10), type, 1080) {}.onCreateViewHolder(parent, type.ordinal)
            .apply { items.forEach { bind(ItemContext(it)) } }
        return holder.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(vararg ids: Int) = ids.map { findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun homeShowsTheRowsOfTheHomeCollections() {
        val rows = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        // Rows arrive asynchronously, so the test waits for six children. The even indices 0, 2
        // and 4 are the title TextViews read below.
        await { rows.childCount == 6 }
        assertEquals(listOf("Featured", "Originals", "Live"), (0..4 step 2).map { (rows.getChildAt(it) as TextView).text })
    }

    @Test
    fun bindsCollectionVideoAndLiveEventWithTheirLocks() {
        val series = cell(featured[0])
        assertEquals("The Long Trail / 3 seasons", series.text(R.id.browse_cell_title) + " / " + series.text(R.id.browse_cell_subtitle))
        assertEquals(listOf(true, true, true), series.shown(R.id.lock_overlay, R.id.watch_now_button, R.id.watch_trailer_button))

        val video = cell(featured[4])
        assertEquals("The walk begins.", video.text(R.id.browse_cell_subtitle))
        assertEquals(listOf(false, true, true), video.shown(R.id.lock_overlay, R.id.watch_now_button, R.id.browse_cell_continue_progress))

        val live = cell(featured[2])
        assertEquals(listOf(true, true, false), live.shown(R.id.live_badge_view, R.id.schedule_event_button, R.id.watch_now_button))
        assert(((live.findViewById<ViewGroup>(R.id.live_badge_view)).getChildAt(0) as TextView).text.contains("2030"))
    }

    @Test
    fun productCellReusedAfterAStartedLiveEventSaysWatchNow() {
        // Live status is server state that outlives this test, so the finally block sets event
        // 3001 back to pending even when an assertion fails.
        StandInServer.server.setLiveStatus(3001, "started")
        try {
            val items = BrandInteractor.siteApiClient.collection(10).items(1, 10, true).blockingFirst().items
            assertEquals("Watch live", cell(items[2]).text(R.id.watch_now_button))
            // Binding items[3] after the started live event into the same holder must replace the
            // "Watch live" label with "Watch now".
            assertEquals("Watch now", cell(items[2], items[3]).text(R.id.watch_now_button))
        } finally {
            StandInServer.server.setLiveStatus(3001, "pending")
        }
    }

    @Test
    fun myListButtonAddsAndRemoves() {
        StandInServer.signUp()
        val video = featured[4]
        val button = cell(video).findViewById<TextView>(R.id.my_list_button)
        // The test waits for a click listener before clicking. Each click flips isSelected at
        // once, while the server-side My List state is awaited.
        await { button.hasOnClickListeners() }
        for (expected in listOf(true, false)) {
            button.performClick()
            assertEquals(expected, button.isSelected)
            await { UserController.myListManager!!.isOnMyList(video).blockingGet() == expected }
        }
    }
}
