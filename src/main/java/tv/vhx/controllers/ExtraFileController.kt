/*
 * Turns a request to open an extra file into a navigation target, chosen by device type. On TV it
 * returns a dialog saying extras are not supported, with the site domain shown in white bold text.
 * On other devices it first checks download access and throws when access is denied. Otherwise it
 * returns an async intent that fetches the download URL, sends an analytics event once the URL
 * arrives, and maps the URL to a view intent on the main thread.
 */
package tv.vhx.controllers

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import io.reactivex.android.schedulers.AndroidSchedulers

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ExtraFile
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.details.TvMessageDialog
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded
import tv.vhx.util.Device

class ExtraFileController(val screen: Screen) {

    fun open(itemContext: ItemContext<ExtraFile>): NavigationTarget {
        // TV devices get the unsupported dialog without any access check; every other device type
        // takes the download path.
        return when (Device.type) {
            Device.Type.TV -> openOnTV()
            else -> openOnMobile(itemContext)
        }
    }

    private fun openOnMobile(itemContext: ItemContext<ExtraFile>): NavigationTarget {
        val accessResult = AccessController.checkDownload(itemContext)
        // A denial becomes an exception carrying the result and screen, so the caller decides how
        // to present it; no URL request is built then.
        if (accessResult is AccessResult.AccessDenied) throw ExtraFileAccessDeniedException(accessResult, screen)

        val extra = itemContext.item

        return RestClient.getExtraDownloadUrl(extra)
                .doOnSuccess {
                    // The event is sent only after the URL is fetched successfully.
                    AnalyticsClient.sendEvent(PlatformEventType.EXTRA_VIEWED, screen, videoId = extra.id)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .map { url ->
                    extraFileIntent(url)
                }.let { NavigationTarget.AsyncIntent(it) }
    }

    private fun openOnTV(): NavigationTarget {
        val siteDomain = Branded.getSiteDomain()
        val message = VHXApplication.getString(R.string.item_details_dialog_extras_not_supported_text)
        // The string resource is a format template whose placeholder receives the site domain.
        val modifiedMessage = String.format(message, siteDomain)

        val spannable = SpannableString(modifiedMessage)
        // Locating the domain lets both spans cover exactly its text; a domain of length 6 found
        // at 20 gives the range 20 to 26.
        val siteDomainStart = spannable.indexOf(siteDomain)
        val siteDomainEnd = siteDomainStart + siteDomain.length

        spannable.setSpan(ForegroundColorSpan(Color.WHITE), siteDomainStart, siteDomainEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spannable.setSpan(StyleSpan(Typeface.BOLD), siteDomainStart, siteDomainEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        val dialog = TvMessageDialog.newInstance(spannable)
        return NavigationTarget.Dialog(dialog)
    }

    /**
     * Lets whichever app handles viewing this URL open the file.
     */
    private fun extraFileIntent(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    class ExtraFileAccessDeniedException(val accessDenied: AccessResult.AccessDenied, val screen: Screen) : Exception("Access denied to extra file")
}
