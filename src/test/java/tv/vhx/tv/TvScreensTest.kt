package tv.vhx.tv

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.paging.PagingSource.LoadParams
import androidx.paging.PagingSource.LoadResult
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.video.metadata.MetadataItem
import com.valrebex.player.ott.models.video.metadata.Tag
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.home.HomeActivity
import tv.vhx.testing.StandInServer
import tv.vhx.testing.await
import tv.vhx.tv.details.TvDetailsActivity
import tv.vhx.tv.details.TvMessageDialog
import tv.vhx.tv.details.TvMetadataDialog
import tv.vhx.tv.details.data.TvSeriesRowsPagingSource
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.tv.home.explore.row.FirstRegularCollectionItemsListRow
import tv.vhx.tv.presenter.CardPresenter.CardItem
import tv.vhx.tv.presenter.NoAlphaRowHeaderPresenter
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.tv.row.CollectionItemsListRow
import tv.vhx.util.Branded

/**
 * Every test runs with the television UI-mode resource qualifier.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvScreensTest {

    @Before
    fun setUp() {
        // The base URL is set again before each test, because the preferences are fresh for each
        // test; the returned server is not needed here.
        StandInServer.use()
    }

    /**
     * findViewsWithText matches any view whose text contains the string, ignoring case, so the
     * exact comparison narrows the result to one TextView. If nothing matches exactly, first
     * throws NoSuchElementException, which videoDetails turns into a retry through runCatching.
     */
    private fun View.withText(text: String): View =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first { (it as TextView).text == text }

    /**
     * toList copies the adapter's live, unmodifiable view, so a snapshot taken before an in-place
     * update keeps its old contents.
     */
    private fun ListRow.cards() = (adapter as ArrayObjectAdapter).unmodifiableList<Any>().toList()

    /**
     * The view's layout params are cast to margin params; any other type throws
     * ClassCastException.
     */
    private fun View.topMargin() = (layoutParams as ViewGroup.MarginLayoutParams).topMargin

    @Test
    fun homeRowsArePresentedAndUpdatedInPlace() {
        // setup() takes the activity through create, start and resume, so its fragments are
        // attached by the time they are read.
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // single() fails if the activity hosts more than one fragment.
        val home = activity.supportFragmentManager.fragments.single() as TvHomeFragment
        val rows = home.adapter as ArrayObjectAdapter
        // The wait ends when there are three rows and the first bound row's first card is a loaded
        // item rather than another CardItem kind. getRowViewHolder can be null before binding, so
        // the calls are null-safe.
        await { rows.size() == 3 && (home.getRowViewHolder(0)?.row as? ListRow)?.cards()?.first() is CardItem.Item }
        // Featured comes first; Originals is the first regular row.
        assertEquals(listOf(false, true, false), rows.unmodifiableList<Any>().map { it is FirstRegularCollectionItemsListRow })
        // The first regular row must be the one for collection 50 of the sample data.
        assertEquals(50L, (rows.get(1) as CollectionItemsListRow).collection.id)
        // Looks up the presenter the adapter's selector picks for a row; the cast fails unless it
        // is a NoShadowListRowPresenter.
        val presenter = { row: Any -> rows.presenterSelector.getPresenter(row) as NoShadowListRowPresenter }
        // The first regular row gets the shared FirstRegularCollectionItemsListRow header
        // presenter, while the featured row keeps the default no-alpha header presenter.
        assertSame(FirstRegularCollectionItemsListRow.HeaderPresenter, presenter(rows.get(1)).headerPresenter)
        assertSame(NoAlphaRowHeaderPresenter.getInstance(), presenter(rows.get(0)).headerPresenter)
        // Only the first regular row's header is pushed down by this dimension; the featured
        // header's top margin stays 0.
        val margin = activity.resources.getDimensionPixelSize(R.dimen.tv_first_regular_row_margin_top)
        assertEquals(margin, home.getRowViewHolder(1).headerViewHolder.view.topMargin())
        val featured = home.getRowViewHolder(0)
        assertEquals(0, featured.headerViewHolder.view.topMargin())

        // Keeps the row object bound right now, so the test can later prove that updates change
        // this object instead of rebinding a new one.
        val bound = featured.row as ListRow
        val loaded = bound.cards()
        // These are the five featured cards in order. The third one, item 3001, is the card
        // clicked below as loaded[2].
        assertEquals(listOf(20L, 30L, 3001L, 200L, 1001L), loaded.map { (it as CardItem.Item).item.id })
        // Both updates target collection 10. The main looper is idled after each one, so the
        // main-thread work it queues runs before the next update.
        CollectionItemsListRow.update(rows, 10L) { it.copy(title = "This week") }
        StandInServer.idleMainLooper()
        // The second update swaps in the same five cards in reverse order.
        CollectionItemsListRow.update(rows, 10L) { it.copy(items = loaded.reversed()) }
        StandInServer.idleMainLooper()
        // Both reach the bound row in place, while the adapter holds newer row objects.
        assertSame(bound, home.getRowViewHolder(0).row)
        assertNotSame(bound, rows.get(0))
        assertEquals(loaded.reversed(), bound.cards())
        // withText throws unless the featured header now shows the new title, so this line is
        // itself the assertion.
        featured.headerViewHolder.view.withText("This week")

        // The live event's card opens its video's details.
        home.onItemViewClickedListener.onItemClicked(Presenter.ViewHolder(View(activity)), loaded[2], null, null)
        // nextStartedActivity pops the intent the click started. The card's item id is 3001, yet
        // the started details must be for 1009 with the video flag set; the pair checks both in
        // one assertion.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(1009L to true, opened.getLongExtra("id", 0) to opened.getBooleanExtra("video", false))
    }

    @Test
    fun collectionPageShowsAllItemsWithoutViewAll() {
        // The third argument is false here; videoDetails passes true when it opens a video.
        val intent = TvDetailsActivity.detailsIntent(RuntimeEnvironment.getApplication(), 60, false)
        val activity = Robolectric.buildActivity(TvDetailsActivity::class.java, intent).setup().get()
        // The details screen must host a single RowsSupportFragment, whose adapter supplies the
        // rows.
        val rows = (activity.supportFragmentManager.fragments.single() as RowsSupportFragment).adapter as ArrayObjectAdapter
        // The wait ends when the second row holds all 14 cards. Every card is then cast to
        // CardItem.Item, so a View All card in the row would fail the next assertion.
        await { rows.size() == 2 && (rows.get(1) as ListRow).cards().size == 14 }
        assertEquals(listOf(20L, 21L, 22L, 23L, 30L, 200L, 3001L, 1001L, 1002L, 1003L, 1004L, 1005L, 1006L, 1007L),
            (rows.get(1) as ListRow).cards().map { (it as CardItem.Item).item.id })
    }

    @Test
    fun seriesRowsArePagedBySeason() = runBlocking {
        // The source runs in the runBlocking scope with viewAllPosition 2. The last assertion
        // shows what that value does: two episode cards, then a View All card.
        val source = TvSeriesRowsPagingSource(Collection(id = 20), this, viewAllPosition = 2)
        // A Refresh with a null key loads the first page; its nextKey of 2 is then passed to
        // Append to load the rest.
        val first = source.load(LoadParams.Refresh(null, 0, false)) as LoadResult.Page
        assertEquals(listOf("Season 1", "Season 2"), first.data.map { it.headerItem.name })
        assertEquals(2, first.nextKey)
        val second = source.load(LoadParams.Append(2, 0, false)) as LoadResult.Page
        assertEquals(listOf("Season 3"), second.data.map { it.headerItem.name })
        // A null nextKey ends the paging: three seasons arrive over two pages, two seasons and
        // then one.
        assertNull(second.nextKey)
        // Season 1 has three episodes: two cards, then View All leading to the season.
        val cards = (first.data[0] as CollectionItemsListRow).collectionItemsSource.items.first { CardItem.Placeholder !in it }
        // Item cards map to their own ids, and the View All card maps to its parent. The result is
        // episodes 1001 and 1002, then 21.
        assertEquals(listOf(1001L, 1002L, 21L), cards.map { ((it as? CardItem.Item)?.item ?: (it as CardItem.ViewAll.Parent).item).id })
    }

    /**
     * Opens the details of video 1001, waits until a view shows exactly the action's text, clicks
     * it, and idles the looper so the dialog it opens is attached before returning.
     */
    private fun videoDetails(action: String): FragmentActivity {
        val intent = TvDetailsActivity.detailsIntent(RuntimeEnvironment.getApplication(), 1001, true)
        val activity = Robolectric.buildActivity(TvDetailsActivity::class.java, intent).setup().get()
        // runCatching turns withText's exception into false, so await keeps polling.
        await { runCatching { activity.window.decorView.withText(action) }.isSuccess }
        activity.window.decorView.withText(action).performClick()
        StandInServer.idleMainLooper()
        return activity
    }

    @Test
    fun metadataDialogOpensParentAndSearchesSelectedTag() {
        val activity = videoDetails("More info")
        // The dialog is found under its class name, which serves as its fragment tag.
        val dialog = activity.supportFragmentManager.findFragmentByTag(TvMetadataDialog::class.java.name) as TvMetadataDialog
        val view = dialog.requireView()
        // Video 1001's metadata list holds three entries, and the genres chip group must show a
        // Documentary chip.
        assertEquals(3, view.findViewById<RecyclerView>(R.id.metadataList).adapter!!.itemCount)
        view.findViewById<ViewGroup>(R.id.metadataGenresChipGroup).withText("Documentary")

        // Clicking the Season 1 entry starts the details screen for its parent, id 21.
        view.withText("Season 1").performClick()
        assertEquals(21L, shadowOf(activity).nextStartedActivity.getLongExtra("id", 0))

        // After a tag chip is clicked, a results row headed with the tag in lower case must appear
        // as the last details row, and the dialog must be gone.
        view.withText("Hiking").performClick()
        // The results are read from the RowsSupportFragment among the activity's fragments.
        val rows = (activity.supportFragmentManager.fragments.first { it is RowsSupportFragment } as RowsSupportFragment).adapter as ArrayObjectAdapter
        val last = { rows.get(rows.size() - 1) as? ListRow }
        await { last()?.headerItem?.name == "Results for hiking" }
        // Every card is cast to CardItem.Item, so the results row must hold only loaded items when
        // this runs, and video 1001 must be one of them.
        assertTrue(last()!!.cards().any { (it as CardItem.Item).item.id == 1001L })
        assertTrue(!dialog.isAdded)
    }

    @Test
    fun metadataDialogShowsOnlyPresentSectionsAndReportsChip() {
        // A bare FragmentActivity hosts the dialog, so this test needs neither the details screen
        // nor server data.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var selected: MetadataItem? = null
        val dialog = TvMetadataDialog().apply {
            // Only the last argument, a list of one tag, is given; every other argument is null.
            setMetadata(null, null, null, null, listOf(Tag("outdoors")))
            onItemSelected = { selected = it }
        }
        dialog.show(activity.supportFragmentManager)
        StandInServer.idleMainLooper()
        val view = dialog.requireView()
        val ids = listOf(R.id.metadataList, R.id.metadataCollectionTitle, R.id.metadataCollectionButton, R.id.metadataGenresTitle,
            R.id.metadataGenresChipGroup, R.id.metadataTagsTitle, R.id.metadataTagsChipGroup)
        // Only the tags title and chip group are visible. The list, collection and genres views
        // stay hidden when their data is null.
        assertEquals(listOf(false, false, false, false, false, true, true), ids.map { view.findViewById<View>(it).visibility == View.VISIBLE })
        // The chip shows the tag capitalised, yet clicking it hands the lower-case Tag to
        // onItemSelected.
        view.withText("Outdoors").performClick()
        assertEquals(Tag("outdoors"), selected)
    }

    @Test
    fun extrasShowNotSupportedWithSiteDomainInBold() {
        // Extras must open a TvMessageDialog whose root view is a TextView with styled text.
        val activity = videoDetails("Extras")
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<TvMessageDialog>().single()
        val text = (dialog.requireView() as TextView).text as Spanned
        val domain = Branded.getSiteDomain()
        // single() fails on zero or several StyleSpans, so the bold domain must be the only styled
        // run in the message.
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, bold.style)
        assertEquals(domain, text.substring(text.getSpanStart(bold), text.getSpanEnd(bold)))
    }
}
