package tv.vhx.tv.presenter

import androidx.leanback.widget.RowHeaderPresenter
import tv.vhx.R

/** Row headers that keep full opacity whether or not their row is selected. */
open class NoAlphaRowHeaderPresenter : RowHeaderPresenter(R.layout.lb_row_header, false) {
    /**
     * The false passed up turns off the selection dimming of headers. One instance serves every
     * row.
     */
    companion object {
        private val instance = NoAlphaRowHeaderPresenter()

        fun getInstance() = instance
    }
}
