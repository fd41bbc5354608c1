/*
 * Callbacks for the player's ad: started, finished, error with a possibly null exception, skipped,
 * tapped and clicked.
 */
package com.valrebex.player.core

interface VimeoVideoPlayerAdListener {
    fun onVideoPlayerAdStarted()
    fun onVideoPlayerAdFinished()
    fun onVideoPlayerAdError(exception: Exception?)
    fun onVideoPlayerAdSkipped()
    fun onVideoPlayerAdTapped()
    fun onVideoPlayerAdClicked()
}
