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
import org.junit.Assert.fail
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvScreensTest {

    @Before
    fun setUp() {
        StandInServer.use()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            StandInServer.idleMainLooper()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    private fun View.withText(text: String): View? =
        if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).withText(text) } }

    private fun ListRow.cards() = (adapter as ArrayObjectAdapter).unmodifiableList<Any>()

    @Test
    fun homeRowsArePresentedAndUpdatedInPlace() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val home = activity.supportFragmentManager.fragments.single() as TvHomeFragment
        val rows = home.adapter as ArrayObjectAdapter
        waitFor("rows") { rows.size() == 3 }
        // Featured comes first; Originals is the first regular row.
        val firstRegular = rows.get(1) as FirstRegularCollectionItemsListRow
        assertEquals(50L, firstRegular.collection.id)
        assertTrue(rows.get(0) !is FirstRegularCollectionItemsListRow && rows.get(2) !is FirstRegularCollectionItemsListRow)
        val presenter = { row: Any -> rows.presenterSelector.getPresenter(row) as NoShadowListRowPresenter }
        assertSame(FirstRegularCollectionItemsListRow.HeaderPresenter, presenter(firstRegular).headerPresenter)
        assertSame(NoAlphaRowHeaderPresenter.getInstance(), presenter(rows.get(0)).headerPresenter)

        val rowsFragment = home
        waitFor("cards") { (rowsFragment.getRowViewHolder(0)?.row as? ListRow)?.cards()?.firstOrNull() is CardItem.Item }
        val featured = rowsFragment.getRowViewHolder(0)
        val bound = featured.row as ListRow
        val loaded = bound.cards().toList()
        assertEquals(listOf(20L, 30L, 3001L, 200L, 1001L), loaded.map { (it as CardItem.Item).item.id })
        CollectionItemsListRow.update(rows, 10L) { it.copy(items = loaded.reversed()) }
        StandInServer.idleMainLooper()
        // New items reach the bound row in place, while the adapter holds the newer row object.
        assertSame(bound, rowsFragment.getRowViewHolder(0).row)
        assertNotSame(bound, rows.get(0))
        assertEquals(loaded.reversed(), bound.cards())
        val margin = activity.resources.getDimensionPixelSize(R.dimen.tv_first_regular_row_margin_top)
        assertEquals(margin, (rowsFragment.getRowViewHolder(1).headerViewHolder.view.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        assertEquals(0, (featured.headerViewHolder.view.layoutParams as ViewGroup.MarginLayoutParams).topMargin)

        CollectionItemsListRow.update(rows, 10L) { it.copy(title = "This week") }
        StandInServer.idleMainLooper()
        assertSame(bound, rowsFragment.getRowViewHolder(0).row)
        assertTrue(featured.headerViewHolder.view.withText("This week") != null)
    }

    @Test
    fun seriesRowsArePagedBySeason() = runBlocking {
        val source = TvSeriesRowsPagingSource(Collection(id = 20), this, viewAllPosition = 2)
        val first = source.load(LoadParams.Refresh(null, 0, false)) as LoadResult.Page
        assertEquals(listOf("Season 1", "Season 2"), first.data.map { it.headerItem.name })
        assertEquals(2, first.nextKey)
        val second = source.load(LoadParams.Append(2, 0, false)) as LoadResult.Page
        assertEquals(listOf("Season 3"), second.data.map { it.headerItem.name })
        assertNull(second.nextKey)
        // Season 1 has three episodes: two cards, then View All leading to the season.
        val cards = (first.data[0] as CollectionItemsListRow).collectionItemsSource.items.first { it.none { card -> card is CardItem.Placeholder } }
        assertEquals(listOf(1001L, 1002L), cards.take(2).map { (it as CardItem.Item).item.id })
        assertEquals(21L, (cards[2] as CardItem.ViewAll.Parent).item.id)
    }

    private fun videoDetails(): FragmentActivity {
        val intent = TvDetailsActivity.detailsIntent(RuntimeEnvironment.getApplication(), 1001, true)
        val activity = Robolectric.buildActivity(TvDetailsActivity::class.java, intent).setup().get()
        waitFor("actions") { activity.window.decorView.withText("Extras") != null }
        return activity
    }

    @Test
    fun metadataDialogOpensParentAndSearchesSelectedTag() {
        val activity = videoDetails()
        activity.window.decorView.withText("More info")!!.performClick()
        StandInServer.idleMainLooper()
        val dialog = activity.supportFragmentManager.findFragmentByTag(TvMetadataDialog::class.java.name) as TvMetadataDialog
        val view = dialog.requireView()
        assertEquals(3, view.findViewById<RecyclerView>(R.id.metadataList).adapter!!.itemCount)
        assertTrue(view.findViewById<ViewGroup>(R.id.metadataGenresChipGroup).withText("Documentary") != null)

        view.withText("The Long Trail")!!.performClick()
        assertEquals(20L, shadowOf(activity).nextStartedActivity.getLongExtra("id", 0))

        view.withText("Hiking")!!.performClick()
        val rows = (activity.supportFragmentManager.fragments.first { it is RowsSupportFragment } as RowsSupportFragment).adapter as ArrayObjectAdapter
        waitFor("results") { (rows.get(rows.size() - 1) as? ListRow)?.headerItem?.name == "Results for hiking" }
        assertTrue((rows.get(rows.size() - 1) as ListRow).cards().any { (it as CardItem.Item).item.id == 1001L })
        assertTrue(dialog.isRemoving || !dialog.isAdded)
    }

    @Test
    fun metadataDialogShowsOnlyPresentSectionsAndReportsChip() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var selected: MetadataItem? = null
        val dialog = TvMetadataDialog().apply {
            setMetadata(null, null, null, null, listOf(Tag("outdoors")))
            onItemSelected = { selected = it }
        }
        dialog.show(activity.supportFragmentManager)
        StandInServer.idleMainLooper()
        val view = dialog.requireView()
        val gone = listOf(R.id.metadataList, R.id.metadataCollectionTitle, R.id.metadataCollectionButton, R.id.metadataGenresTitle, R.id.metadataGenresChipGroup)
        assertTrue(gone.all { view.findViewById<View>(it).visibility == View.GONE })
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.metadataTagsTitle).visibility)
        view.findViewById<ViewGroup>(R.id.metadataTagsChipGroup).withText("Outdoors")!!.performClick()
        assertEquals(Tag("outdoors"), selected)
    }

    @Test
    fun extrasShowNotSupportedWithSiteDomainInBold() {
        val activity = videoDetails()
        activity.window.decorView.withText("Extras")!!.performClick()
        StandInServer.idleMainLooper()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<TvMessageDialog>().single()
        val text = (dialog.requireView() as TextView).text as Spanned
        val domain = Branded.getSiteDomain()
        val start = text.indexOf(domain)
        val bold = text.getSpans(start, start + domain.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, bold.style)
        assertEquals(start to start + domain.length, text.getSpanStart(bold) to text.getSpanEnd(bold))
    }
}
