package com.valrebex.player.core

/** Receives each analytics event the player has delivered, as its map of fields. */
interface VimeoAnalyticsListener {
    /**
     * Values are never null, because the map's type does not allow them.
     */
    fun onEventDeliverySuccess(analyticsMap: Map<String, Any>)
}
