package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

/** An entry of a video's metadata that can be shown and selected. */
interface MetadataItem {
    /**
     * Names may be null as the API gives them, so display code must handle a missing name.
     */
    val name: String?
}

/** Metadata whose name can be searched in the catalogue. */
interface SearchableMetadata : MetadataItem

/**
 * SerializedName fixes the JSON keys whatever field naming policy the Gson instance uses.
 */
data class CastMember(@SerializedName("name") override val name: String?) : SearchableMetadata

data class CrewMember(
    @SerializedName("name") override val name: String?,
    @SerializedName("role") val role: String? = null,
) : SearchableMetadata

data class Genre(@SerializedName("name") override val name: String?) : SearchableMetadata

data class Tag(@SerializedName("name") override val name: String?) : SearchableMetadata

/** The collection a video belongs to. */
data class ParentMetadata(
    @SerializedName("id") val id: Long,
    @SerializedName("name") override val name: String?,
) : MetadataItem
