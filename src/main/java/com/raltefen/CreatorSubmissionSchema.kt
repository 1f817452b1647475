/*
 * Builds the upload-form metadata fields and the accepted file-asset roles for a content kind
 * given as a string, alongside fixed policy text, editable draft states, and category and advisory
 * option lists. Each call to fields assembles a new list in stages: title and description first,
 * then an optional category dropdown, then a kind-specific block, then extra groups for certain
 * kinds. The order of these appends is the order of the resulting list. The roles lookup works
 * independently of fields, and every branch of it, including the fallback for unknown kinds,
 * contains "artwork".
 */
package com.raltefen

/**
 * Creator Console schema. It defines the upload metadata fields and the file-asset roles for
 * each content type.
 */
object CreatorSubmissionSchema {
    /** Version tag of the creator submission policy. */
    const val POLICY_VERSION = "mfah-creator-2026-09-27"

    /** States a submission draft may be edited in. */
    val editable = setOf("DRAFT", "UPLOADING", "NEEDS_CHANGES")

    /** The declaration / certification copy. */
    const val CERTIFICATION =
        "I confirm that I own or control the rights necessary to submit and distribute this content through MFAH, that the information supplied is accurate, and that this submission complies with MFAH content requirements."

    /** The pornography / XXX exclusion notice. */
    const val POLICY =
        "MFAH does not accept pornography, XXX videos, or content primarily created for explicit sexual gratification."

    /** Default category list. */
    val categories = listOf(
        "ENTERTAINMENT", "MUSIC", "FINANCE", "BUSINESS", "NEWS", "SPORTS",
        "AUTOMOTIVE", "TRAVEL", "TECHNOLOGY", "FASHION", "FOOD", "EDUCATION",
        "COMEDY", "POLITICS / CIVIC", "HEALTH & WELLNESS", "LIFESTYLE", "OTHER",
    )

    /** Advisory-flag options. */
    val advisories = listOf(
        "LANGUAGE", "VIOLENCE", "SEXUAL CONTENT", "NUDITY",
        "DRUG / ALCOHOL CONTENT", "FRIGHTENING / INTENSE CONTENT", "OTHER",
    )

    /** One metadata field on the upload form. Non-empty `options` ⇒ a controlled dropdown. */
    data class Field(
        val key: String,
        val label: String,
        val options: List<String> = emptyList(),
        val multiline: Boolean = false,
    )

    /**
     * Leaves options empty, so the field is free text; multiline must be passed by name because
     * options sits between label and multiline in the Field constructor.
     */
    private fun text(k: String, l: String, multiline: Boolean = false) = Field(k, l, multiline = multiline)

    /** Metadata fields required per content type. */
    fun fields(kind: String, configuredCategories: List<String> = categories): List<Field> {
        // Mutable so later stages can append; kinds not matched in the title label, including
        // unknown ones, get the plain "Title" label.
        val core = mutableListOf(
            text("title", when (kind) {
                "SITCOM" -> "Series title"
                "EPISODE" -> "Episode title"
                "PODCAST_SHOW" -> "Podcast title"
                "PODCAST_EPISODE" -> "Episode title"
                "MICRODRAMA" -> "Series title"
                else -> "Title"
            }),
            text("description", "Description / synopsis", multiline = true),
        )
        // Category is left out for SEASON, EPISODE and PODCAST_EPISODE; all other kinds, unknown
        // ones included, get it.
        if (kind !in setOf("SEASON", "EPISODE", "PODCAST_EPISODE")) {
            // Options come from the caller's configuredCategories, so passing an empty list yields
            // a category Field with no options, which by Field's own rule is not a controlled
            // dropdown.
            core += Field("category", "Industry / category", configuredCategories)
        }
        // This when has no else, so unlisted kinds add nothing here; the rating branch switches to
        // the film scale only for MOVIE, while SITCOM, EPISODE and MICRODRAMA share the TV scale.
        when (kind) {
            "REEL" -> core += listOf(
                text("creatorName", "Creator display name"),
                text("caption", "Caption", multiline = true),
                text("tags", "Hashtags (comma separated)"),
                Field("visibility", "Visibility", listOf("public", "private", "unlisted")),
                text("disclosures", "Disclosures", multiline = true),
            )
            "MOVIE", "SITCOM", "EPISODE", "MICRODRAMA" -> core += listOf(
                text("genre", "Genre"),
                text("language", "Language"),
                text("runtime", "Runtime (minutes)"),
                Field(
                    "rating", "Creator-supplied rating (subject to verification)",
                    if (kind == "MOVIE") listOf("NOT RATED", "G", "PG", "PG-13", "R", "NC-17", "UNRATED")
                    else listOf("NOT RATED", "TV-Y", "TV-Y7", "TV-G", "TV-PG", "TV-14", "TV-MA"),
                ),
                text("ratingAuthority", "Rating authority / source (if applicable)"),
                text("studio", "Producer / studio"),
                text("credits", "Cast / credits", multiline = true),
                text("rightsHolder", "Rights holder"),
                text("rightsInformation", "Rights information", multiline = true),
                text("territories", "Authorized territories"),
                text("rightsStart", "Rights start (ISO date, if limited)"),
                text("rightsEnd", "Rights end (ISO date, if limited)"),
            )
            "PODCAST_SHOW", "PODCAST_EPISODE" -> core += listOf(
                text("creatorName", "Creator / host name"),
                text("language", "Language"),
                text("tags", "Tags (comma separated)"),
                Field("explicit", "Explicit content", listOf("false", "true")),
            )
            "COMMERCIAL" -> core += listOf(
                text("advertiser", "Advertiser"),
                text("business", "Business"),
                text("campaignName", "Campaign name"),
                text("destination", "Campaign destination (HTTPS)"),
                Field("placement", "Requested placement", listOf("REELS", "CINEMA_PRE_ROLL", "CINEMA_MID_ROLL", "CINEMA_POST_ROLL")),
                text("startDate", "Start date (YYYY-MM-DD)"),
                text("endDate", "End date (YYYY-MM-DD)"),
                text("budget", "Campaign budget"),
                text("currency", "Currency (e.g. USD)"),
                text("billingContact", "Billing contact — never enter card details"),
            )
            "SEASON" -> core += text("seasonNumber", "Season number")
        }
        // Appended after the shared film and series block, so for EPISODE it follows rightsEnd;
        // EPISODE therefore ends up with title, description, the 12 block fields and
        // episodeNumber, 15 in all and no category.
        if (kind == "EPISODE") core += text("episodeNumber", "Episode number")
        // MOVIE-only fields land after the shared block and before the distribution group.
        if (kind == "MOVIE") core += listOf(
            text("year", "Release year"),
            text("country", "Country"),
            text("director", "Director"),
        )
        // PODCAST_EPISODE gets seasonNumber here because the SEASON branch in the when above does
        // not apply to it; a blank publicationDate is described in the label as meaning manual
        // publish.
        if (kind == "PODCAST_EPISODE") core += listOf(
            text("episodeNumber", "Episode number"),
            text("seasonNumber", "Season number"),
            text("publicationDate", "Schedule (ISO date/time with timezone; blank for manual publish)"),
        )
        // EPISODE, REEL, COMMERCIAL and PODCAST_EPISODE do not get this group. For MOVIE the total
        // works out as 2 core, 1 category, 12 shared, 3 movie-only and these 3, giving 21 fields.
        if (kind in setOf("MOVIE", "SITCOM", "MICRODRAMA", "PODCAST_SHOW")) core += listOf(
            Field("distributionOption", "Distribution option", listOf("FREE", "FREE_AD_SUPPORTED", "DISTRIBUTION_DEAL")),
            text("monetizationOption", "Requested monetization terms"),
            Field("adPermission", "Authorize eligible advertising", listOf("false", "true")),
        )
        // A new list is built on every call, so callers do not share state; an unknown kind
        // returns only 3 fields: title, description and category.
        return core
    }

    /** File-asset roles accepted per content type. */
    fun roles(kind: String): List<String> = when (kind) {
        "REEL" -> listOf("media", "artwork")
        "MOVIE" -> listOf("media", "artwork", "backdrop", "trailer", "captions")
        "SITCOM" -> listOf("artwork", "backdrop", "trailer")
        "EPISODE" -> listOf("media", "artwork", "captions")
        "MICRODRAMA" -> listOf("artwork", "backdrop", "trailer")
        "PODCAST_SHOW" -> listOf("artwork")
        "PODCAST_EPISODE" -> listOf("media", "artwork")
        "COMMERCIAL" -> listOf("media", "artwork")
        else -> listOf("artwork")
    }
}
