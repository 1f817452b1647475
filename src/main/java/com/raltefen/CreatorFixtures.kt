/*
 * Builds in-memory catalogue fixtures from constants and multi-line title blocks held in this
 * object: sitcom series with seasons and episodes, films, and promotional reels. Each series pairs
 * a list of ClassicSeasonDefinition rows with one title block per season. titles() splits a block
 * into lines, the per-series title lookups pick a block by season number, and classicEpisode turns
 * each title into an episode whose id, playability and moderation status follow from the series
 * id, the title's position and the video URL. The init block checks on first load that season
 * counts add up to each series total and match the number of title lines, so an edit that breaks
 * either agreement fails at load time. The public filmFixtures, reelFixtures and sitcomFixtures
 * getters build fresh lists on every read, and isConfiguredMediaUrl decides what counts as usable
 * media: only http or https values, never packaged android.resource URIs.
 */
package com.raltefen

import com.raltefen.fixtures.AllInTheFamilyFixtures
import com.raltefen.fixtures.ArchieBunkersPlaceFixtures
import com.raltefen.fixtures.BlackishFixtures
import com.raltefen.fixtures.CosbyFixtures
import com.raltefen.fixtures.DifferentWorldFixtures
import com.raltefen.fixtures.FatAlbertFixtures
import com.raltefen.fixtures.GoldenGirlFixtures
import com.raltefen.fixtures.GoodTimesFixtures
import com.raltefen.fixtures.SanfordFixtures

/**
 * Only private constants and builders live here, plus four public accessors. Because this is an
 * object, all property initializers and the init block run once, in source order, on first access
 * from anywhere.
 */
object CreatorFixtures {
    /**
     * Owner uid stamped on every classic episode and on the two sitcom reels. The series builders
     * below pass the same text as a literal instead of this constant, so changing the owner means
     * editing both places.
     */
    private const val CLASSIC_TV_OWNER = "mfah_classic_tv"
    /**
     * Display name used as ownerName and contributorName on the sitcom reels. The series builders
     * spell the same name out as a literal.
     */
    private const val CLASSIC_TV_NAME = "MFAH Classic Television"
    /**
     * Owner uid for the film reels only. The film builders pass the literal mfah_cinema text
     * rather than this constant.
     */
    private const val MFAH_CINEMA_OWNER = "mfah_cinema"
    /**
     * Display name on the film reels. The film builders repeat it as a literal.
     */
    private const val MFAH_CINEMA_NAME = "MFAH Cinema"

    /**
     * Series id and the base of every episode id in this series: classicEpisode multiplies it by
     * 1000, so season 3 episode 12 becomes 800000 + 300 + 12 = 800312. The Beverly reel's
     * promotedContentId is this number as text.
     */
    private const val BEVERLY_SERIES_ID = 800
    /**
     * Must equal the sum of episodeCount over beverlySeasonDefinitions (36+36+34+32+30+30+26+26+24
     * = 274) or the init block throws. The series also reports it as its episodeCount.
     */
    private const val BEVERLY_TOTAL_EPISODES = 274
    /**
     * Series poster, also reused as the Beverly reel's thumbnail and artwork. It is a
     * packaged-drawable URI and is passed through unfiltered, never checked by
     * isConfiguredMediaUrl.
     */
    private const val BEVERLY_SERIES_POSTER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    /**
     * Series banner. It names the same drawable as the poster, so both slots show one image until
     * this value changes.
     */
    private const val BEVERLY_SERIES_BANNER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    /**
     * The one playable Beverly video. classicEpisode receives it only for season 1 episode 1,
     * which makes that episode playable and APPROVED. The series also uses it as its trailer and
     * the Beverly reel as its preview, so changing it moves all three.
     */
    private const val BEVERLY_EPISODE_ONE_VIDEO = "https://archive.org/download/Beverly_Hillbillies_Ep01_The_Clampetts_Strike_Oil/BH01_The_Clampetts_Strike_Oil.mp4"
    /**
     * Per-season art: each ClassicSeasonDefinition row reads its own pair, so pointing one season
     * at new art leaves the others alone. A season poster also becomes the poster of every episode
     * in that season through classicEpisode.
     */
    private const val BEVERLY_S1_POSTER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    /**
     * Season banner. It is carried only onto the CreatorSeason; episodes take the season poster,
     * not this.
     */
    private const val BEVERLY_S1_BANNER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    private const val BEVERLY_S2_POSTER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    private const val BEVERLY_S2_BANNER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    private const val BEVERLY_S3_POSTER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    private const val BEVERLY_S3_BANNER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    private const val BEVERLY_S4_POSTER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    private const val BEVERLY_S4_BANNER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    private const val BEVERLY_S5_POSTER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    private const val BEVERLY_S5_BANNER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    private const val BEVERLY_S6_POSTER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    private const val BEVERLY_S6_BANNER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    private const val BEVERLY_S7_POSTER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    private const val BEVERLY_S7_BANNER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    private const val BEVERLY_S8_POSTER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    private const val BEVERLY_S8_BANNER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    private const val BEVERLY_S9_POSTER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"
    /**
     * Last Beverly art pair. beverlySeasonDefinitions has nine rows, one for each pair from S1 to
     * S9.
     */
    private const val BEVERLY_S9_BANNER = "android.resource://com.raltefen/drawable/beverly_hillbillies_poster"

    /**
     * Cosby series id. Episode ids built from it run from 870101 (season 1, episode 1) to 870825
     * (season 8, episode 25).
     */
    private const val COSBY_SERIES_ID = 870
    /**
     * Checked in init against 24+25+25+24+26+26+26+25 = 201.
     */
    private const val COSBY_TOTAL_EPISODES = 201
    /**
     * Series poster, reused as the Cosby reel's thumbnail and artwork.
     */
    private const val COSBY_SERIES_POSTER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_SERIES_BANNER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    /**
     * Season art pairs S1 to S8, read by cosbySeasonDefinitions. Episodes show the season poster.
     */
    private const val COSBY_S1_POSTER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_S1_BANNER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_S2_POSTER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_S2_BANNER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_S3_POSTER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_S3_BANNER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_S4_POSTER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_S4_BANNER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_S5_POSTER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_S5_BANNER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_S6_POSTER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_S6_BANNER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_S7_POSTER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_S7_BANNER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_S8_POSTER = "android.resource://com.raltefen/drawable/cosby_show_poster"
    private const val COSBY_S8_BANNER = "android.resource://com.raltefen/drawable/cosby_show_poster"

    /**
     * Season 7 episode files, looked up by cosbySeason7Video. Episode 1's file also serves as the
     * Cosby reel's preview video. Because these are https URLs, every season 7 episode comes out
     * playable and APPROVED from classicEpisode.
     */
    private const val COSBY_S7_E1_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E01%20-%20Same%20Time%20Next%20Year.ia.mp4"
    private const val COSBY_S7_E2_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E02%20-%20Bird%20in%20the%20Hand.ia.mp4"
    private const val COSBY_S7_E3_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E03%20-%20The%20Last%20Barbeque.ia.mp4"
    private const val COSBY_S7_E4_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E04%20-%20Period%20of%20Adjustment.ia.mp4"
    private const val COSBY_S7_E5_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E05%20-%20It%27s%20All%20in%20the%20Game.ia.mp4"
    private const val COSBY_S7_E6_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E06%20-%20Getting%20the%20Story.ia.mp4"
    /**
     * One file holds both part 1 and part 2. cosbySeason7Video returns it for episode 7 and for
     * episode 8, so those two episodes play the same video.
     */
    private const val COSBY_S7_E7_8_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E07_08%20-%20Just%20Thinking%20About%20It.ia.mp4"
    /**
     * The path stays percent-encoded, with %20 for spaces, %27 for apostrophes and %28 and %29 for
     * brackets. The string is handed on exactly as written, and no encoding step runs in this
     * object.
     */
    private const val COSBY_S7_E9_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E09%20-%20The%20Infantry%20Has%20Landed%20%28and%20They%27ve%20Fallen%20Off%20the%20Roof%29.ia.mp4"
    private const val COSBY_S7_E10_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E10%20-%20You%20Can%20Go%20Home%20Again.ia.mp4"
    private const val COSBY_S7_E11_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E11%20-%20It%27s%20a%20Boy.ia.mp4"
    private const val COSBY_S7_E12_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E12%20-%20Clair%27s%20Liberation.ia.mp4"
    private const val COSBY_S7_E13_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E13%20-%20It%27s%20Your%20Move.ia.mp4"
    private const val COSBY_S7_E14_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E14%20-%20Theo%27s%20Final%20Final.ia.mp4"
    private const val COSBY_S7_E15_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E15%20-%20Attack%20of%20the%20Killer%20B%27s.ia.mp4"
    private const val COSBY_S7_E16_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E16%20-%20Total%20Control.ia.mp4"
    private const val COSBY_S7_E17_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E17%20-%20Adventures%20in%20Babysitting.ia.mp4"
    private const val COSBY_S7_E18_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E18%20-%2027%20And%20Still%20Cooking.ia.mp4"
    private const val COSBY_S7_E19_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E19%20-%20The%20Return%20of%20the%20Clairettes.ia.mp4"
    private const val COSBY_S7_E20_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E20%20-%20No%20More%20Mr.%20Nice%20Guy.ia.mp4"
    private const val COSBY_S7_E21_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E21%20-%20Home%20Remedies.ia.mp4"
    private const val COSBY_S7_E22_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E22%20-%20Nightmare%20on%20Stigwood%20Avenue.ia.mp4"
    private const val COSBY_S7_E23_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E23%20-%20There%27s%20Still%20No%20Joy%20in%20Mudville.ia.mp4"
    private const val COSBY_S7_E24_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E24%20-%20Cliff%20and%20Jake.ia.mp4"
    private const val COSBY_S7_E25_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E25%20-%20Theo%20and%20the%20Kids%20Part%201.ia.mp4"
    /**
     * Last entry. cosbySeason7Video covers episode numbers 1 to 26 and returns empty text for any
     * other number.
     */
    private const val COSBY_S7_E26_ARCHIVE_VIDEO = "https://archive.org/download/s-07-e-07-08-just-thinking-about-it_202508/S07E26%20-%20Theo%20and%20the%20Kids%20Part%202.ia.mp4"

private const val COSBY_ARCHIVE_ID = "s-07-e-07-08-just-thinking-about-it_202508"

    /**
     * Sanford series id. For example, season 2 episode 5 becomes 880205.
     */
    private const val SANFORD_SERIES_ID = 880
    /**
     * Checked in init against 14+24+24+25+24+25 = 136.
     */
    private const val SANFORD_TOTAL_EPISODES = 136
    /**
     * The series poster and banner name the same drawable.
     */
    private const val SANFORD_POSTER_URL = "android.resource://com.raltefen/drawable/sanford_and_son_poster"
    private const val SANFORD_BANNER_URL = "android.resource://com.raltefen/drawable/sanford_and_son_poster"
    /**
     * Season art pairs S1 to S6, read by sanfordSeasonDefinitions.
     */
    private const val SANFORD_S1_POSTER = "android.resource://com.raltefen/drawable/sanford_and_son_poster"
    private const val SANFORD_S1_BANNER = "android.resource://com.raltefen/drawable/sanford_and_son_poster"
    private const val SANFORD_S2_POSTER = "android.resource://com.raltefen/drawable/sanford_and_son_poster"
    private const val SANFORD_S2_BANNER = "android.resource://com.raltefen/drawable/sanford_and_son_poster"
    private const val SANFORD_S3_POSTER = "android.resource://com.raltefen/drawable/sanford_and_son_poster"
    private const val SANFORD_S3_BANNER = "android.resource://com.raltefen/drawable/sanford_and_son_poster"
    private const val SANFORD_S4_POSTER = "android.resource://com.raltefen/drawable/sanford_and_son_poster"
    private const val SANFORD_S4_BANNER = "android.resource://com.raltefen/drawable/sanford_and_son_poster"
    private const val SANFORD_S5_POSTER = "android.resource://com.raltefen/drawable/sanford_and_son_poster"
    private const val SANFORD_S5_BANNER = "android.resource://com.raltefen/drawable/sanford_and_son_poster"
    private const val SANFORD_S6_POSTER = "android.resource://com.raltefen/drawable/sanford_and_son_poster"
    private const val SANFORD_S6_BANNER = "android.resource://com.raltefen/drawable/sanford_and_son_poster"

    /**
     * Good Times series id. Its episode ids run from 890101 to 890624.
     */
    private const val GOOD_TIMES_SERIES_ID = 890
    /**
     * Checked in init against 13 + 5 × 24 = 133.
     */
    private const val GOOD_TIMES_TOTAL_EPISODES = 133
    /**
     * Series poster and banner share one drawable.
     */
    private const val GOOD_TIMES_POSTER_URL = "android.resource://com.raltefen/drawable/good_times_poster"
    private const val GOOD_TIMES_BANNER_URL = "android.resource://com.raltefen/drawable/good_times_poster"
    /**
     * Season art pairs S1 to S6, read by goodTimesSeasonDefinitions.
     */
    private const val GOOD_TIMES_S1_POSTER = "android.resource://com.raltefen/drawable/good_times_poster"
    private const val GOOD_TIMES_S1_BANNER = "android.resource://com.raltefen/drawable/good_times_poster"
    private const val GOOD_TIMES_S2_POSTER = "android.resource://com.raltefen/drawable/good_times_poster"
    private const val GOOD_TIMES_S2_BANNER = "android.resource://com.raltefen/drawable/good_times_poster"
    private const val GOOD_TIMES_S3_POSTER = "android.resource://com.raltefen/drawable/good_times_poster"
    private const val GOOD_TIMES_S3_BANNER = "android.resource://com.raltefen/drawable/good_times_poster"
    private const val GOOD_TIMES_S4_POSTER = "android.resource://com.raltefen/drawable/good_times_poster"
    private const val GOOD_TIMES_S4_BANNER = "android.resource://com.raltefen/drawable/good_times_poster"
    private const val GOOD_TIMES_S5_POSTER = "android.resource://com.raltefen/drawable/good_times_poster"
    private const val GOOD_TIMES_S5_BANNER = "android.resource://com.raltefen/drawable/good_times_poster"
    private const val GOOD_TIMES_S6_POSTER = "android.resource://com.raltefen/drawable/good_times_poster"
    private const val GOOD_TIMES_S6_BANNER = "android.resource://com.raltefen/drawable/good_times_poster"

    /**
     * Fat Albert series id. The longest season, 8 with 50 episodes, gives ids 900801 to 900850,
     * which stay inside the season's block because episode numbers stay under 100.
     */
    private const val FAT_ALBERT_SERIES_ID = 900
    /**
     * Checked in init against 14+8+6+8+8+8+8+50 = 110.
     */
    private const val FAT_ALBERT_TOTAL_EPISODES = 110
    /**
     * One poster and banner shared by the series and by every season row, unlike the per-season
     * constants used for the other series.
     */
    private const val FAT_ALBERT_POSTER_URL = "android.resource://com.raltefen/drawable/mfah_logo"
    private const val FAT_ALBERT_BANNER_URL = "android.resource://com.raltefen/drawable/mfah_logo"

    /**
     * Film id. It would also become the reel's promotedContentId, as the text 950, if the film
     * reel is ever built.
     */
    private const val FIFTH_ELEMENT_ID = 950
    /**
     * Title also reused as the film reel's artistName.
     */
    private const val FIFTH_ELEMENT_TITLE = "The Fifth Element"
    /**
     * Passed raw to the film. The reel branch in reelFixtures also requires this value to pass
     * isConfiguredMediaUrl, which a packaged-drawable URI does not.
     */
    private const val FIFTH_ELEMENT_POSTER_URL = "android.resource://com.raltefen/drawable/fifth_element_poster"
    /**
     * Goes through optionalMedia, so while it is a drawable URI the film receives null for its
     * banner.
     */
    private const val FIFTH_ELEMENT_BANNER_URL = "android.resource://com.raltefen/drawable/fifth_element_poster"
    private const val FIFTH_ELEMENT_TRAILER_URL = ""
    /**
     * Passed raw to the film, and also used to compute the film's media boolean. While it holds no
     * http(s) URL, that boolean is false and reelFixtures skips the film reel.
     */
    private const val FIFTH_ELEMENT_MOVIE_URL = ""

    /**
     * Film id, also the text promotedContentId of the Uncle P reel if that reel is built.
     */
    private const val UNCLE_P_ID = 960
    /**
     * Title also reused as the film reel's artistName.
     */
    private const val UNCLE_P_TITLE = "Uncle P"
    /**
     * Passed raw as the film poster. It must also pass isConfiguredMediaUrl for the film reel to
     * be built.
     */
    private const val UNCLE_P_POSTER_URL = "android.resource://com.raltefen/drawable/uncle_p_poster"
    /**
     * Goes through optionalMedia, so this drawable URI reaches the film as null.
     */
    private const val UNCLE_P_BANNER_URL = "android.resource://com.raltefen/drawable/uncle_p_poster"
    /**
     * Goes through optionalMedia and becomes null unless it is an http(s) URL.
     */
    private const val UNCLE_P_TRAILER_URL = ""
    /**
     * Passed raw and also checked by isConfiguredMediaUrl, both for the film's boolean and for the
     * reel branch in reelFixtures.
     */
    private const val UNCLE_P_MOVIE_URL = ""

    /**
     * Film id. No reel branch in reelFixtures uses it.
     */
    private const val WORST_HAPPEN_ID = 970
    private const val WORST_HAPPEN_TITLE = "What's the Worst That Could Happen?"
    /**
     * Passed raw as the film poster.
     */
    private const val WORST_HAPPEN_POSTER_URL = "android.resource://com.raltefen/drawable/worst_happen_poster"
    /**
     * Unlike the other two films, this banner goes to CreatorFilm without optionalMedia, so the
     * drawable URI reaches the film unchanged.
     */
    private const val WORST_HAPPEN_BANNER_URL = "android.resource://com.raltefen/drawable/worst_happen_promo"

    /**
     * Goes through optionalMedia and becomes null unless it is an http(s) URL.
     */
    private const val WORST_HAPPEN_TRAILER_URL = ""
    /**
     * Passed raw and used for the film's media boolean. This film has no reel branch, whatever
     * this value holds.
     */
    private const val WORST_HAPPEN_MOVIE_URL = ""

        private fun isConfiguredMediaUrl(value: String?): Boolean {
        // orEmpty maps null to empty text, and trim drops surrounding spaces before the prefix
        // test. The trimmed copy is used only for the check and is never returned.
        val clean = value.orEmpty().trim()
        return clean.isNotBlank() && (
            clean.startsWith("https://", ignoreCase = true) ||
                clean.startsWith("http://", ignoreCase = true)
            )
    }

    /**
     * Turns a non-http value into null so an optional film field reads as absent. A value that
     * passes is returned untrimmed, exactly as given.
     */
    private fun optionalMedia(value: String): String? {
        return value.takeIf { isConfiguredMediaUrl(it) }
    }

    /**
     * One season row. seasonNumber picks the title block, and seasonId becomes CreatorSeason.id
     * and is copied onto each episode. yearRange becomes each episode's year and appears in the
     * season description. episodeCount must equal the title count, and posterUrl doubles as the
     * poster of every episode.
     */
    private data class ClassicSeasonDefinition(
        val seasonNumber: Int,
        val seasonId: Int,
        val yearRange: String,
        val episodeCount: Int,
        val posterUrl: String,
        val bannerUrl: String
    )

    /**
     * Rows must stay in season order, since the series lists its seasons in this list's order.
     * Every seasonNumber needs a branch in beverlyTitles. Season ids run from 8001 to 8009.
     */
    private val beverlySeasonDefinitions = listOf(
        ClassicSeasonDefinition(1, 8001, "1962-1963", 36, BEVERLY_S1_POSTER, BEVERLY_S1_BANNER),
        ClassicSeasonDefinition(2, 8002, "1963-1964", 36, BEVERLY_S2_POSTER, BEVERLY_S2_BANNER),
        ClassicSeasonDefinition(3, 8003, "1964-1965", 34, BEVERLY_S3_POSTER, BEVERLY_S3_BANNER),
        ClassicSeasonDefinition(4, 8004, "1965-1966", 32, BEVERLY_S4_POSTER, BEVERLY_S4_BANNER),
        ClassicSeasonDefinition(5, 8005, "1966-1967", 30, BEVERLY_S5_POSTER, BEVERLY_S5_BANNER),
        ClassicSeasonDefinition(6, 8006, "1967-1968", 30, BEVERLY_S6_POSTER, BEVERLY_S6_BANNER),
        ClassicSeasonDefinition(7, 8007, "1968-1969", 26, BEVERLY_S7_POSTER, BEVERLY_S7_BANNER),
        ClassicSeasonDefinition(8, 8008, "1969-1970", 26, BEVERLY_S8_POSTER, BEVERLY_S8_BANNER),
        ClassicSeasonDefinition(9, 8009, "1970-1971", 24, BEVERLY_S9_POSTER, BEVERLY_S9_BANNER)
    )

    /**
     * Sanford rows, with season ids 8801 to 8806. Season 1 has the short count of 14, which its
     * title block must match.
     */
    private val sanfordSeasonDefinitions = listOf(
        ClassicSeasonDefinition(1, 8801, "1972", 14, SANFORD_S1_POSTER, SANFORD_S1_BANNER),
        ClassicSeasonDefinition(2, 8802, "1972-1973", 24, SANFORD_S2_POSTER, SANFORD_S2_BANNER),
        ClassicSeasonDefinition(3, 8803, "1973-1974", 24, SANFORD_S3_POSTER, SANFORD_S3_BANNER),
        ClassicSeasonDefinition(4, 8804, "1974-1975", 25, SANFORD_S4_POSTER, SANFORD_S4_BANNER),
        ClassicSeasonDefinition(5, 8805, "1975-1976", 24, SANFORD_S5_POSTER, SANFORD_S5_BANNER),
        ClassicSeasonDefinition(6, 8806, "1976-1977", 25, SANFORD_S6_POSTER, SANFORD_S6_BANNER)
    )

    /**
     * Good Times rows, with season ids 8901 to 8906. Only season 1 differs from 24 episodes, with
     * 13.
     */
    private val goodTimesSeasonDefinitions = listOf(
        ClassicSeasonDefinition(1, 8901, "1974", 13, GOOD_TIMES_S1_POSTER, GOOD_TIMES_S1_BANNER),
        ClassicSeasonDefinition(2, 8902, "1974-1975", 24, GOOD_TIMES_S2_POSTER, GOOD_TIMES_S2_BANNER),
        ClassicSeasonDefinition(3, 8903, "1975-1976", 24, GOOD_TIMES_S3_POSTER, GOOD_TIMES_S3_BANNER),
        ClassicSeasonDefinition(4, 8904, "1976-1977", 24, GOOD_TIMES_S4_POSTER, GOOD_TIMES_S4_BANNER),
        ClassicSeasonDefinition(5, 8905, "1977-1978", 24, GOOD_TIMES_S5_POSTER, GOOD_TIMES_S5_BANNER),
        ClassicSeasonDefinition(6, 8906, "1978-1979", 24, GOOD_TIMES_S6_POSTER, GOOD_TIMES_S6_BANNER)
    )

    /**
     * Fat Albert rows use season ids 901 to 908 rather than the four-digit pattern of the other
     * tables. Season 8 carries 50 of the 110 episodes.
     */
    private val fatAlbertSeasonDefinitions = listOf(
        ClassicSeasonDefinition(1, 901, "1972", 14, FAT_ALBERT_POSTER_URL, FAT_ALBERT_BANNER_URL),
        ClassicSeasonDefinition(2, 902, "1973", 8, FAT_ALBERT_POSTER_URL, FAT_ALBERT_BANNER_URL),
        ClassicSeasonDefinition(3, 903, "1975", 6, FAT_ALBERT_POSTER_URL, FAT_ALBERT_BANNER_URL),
        ClassicSeasonDefinition(4, 904, "1976", 8, FAT_ALBERT_POSTER_URL, FAT_ALBERT_BANNER_URL),
        ClassicSeasonDefinition(5, 905, "1979", 8, FAT_ALBERT_POSTER_URL, FAT_ALBERT_BANNER_URL),
        ClassicSeasonDefinition(6, 906, "1980", 8, FAT_ALBERT_POSTER_URL, FAT_ALBERT_BANNER_URL),
        ClassicSeasonDefinition(7, 907, "1981", 8, FAT_ALBERT_POSTER_URL, FAT_ALBERT_BANNER_URL),
        ClassicSeasonDefinition(8, 908, "1984-1985", 50, FAT_ALBERT_POSTER_URL, FAT_ALBERT_BANNER_URL)
    )

    /* =========================================================
     * BEVERLY HILLBILLIES
     * ========================================================= */

    private val beverlySeason1Titles = titles(
        """
The Clampetts Strike Oil
Getting Settled
Meanwhile, Back at the Cabin
The Clampetts Meet Mrs. Drysdale
Jed Buys Stock
Trick or Treat
The Servants
Jethro Goes to School
Elly's First Date
Pygmalion and Elly
Elly Races Jethrine
The Great Feud
Home for Christmas
No Place Like Home
Jed Rescues Pearl
Back to Californy
Jed's Dilemma
Jed Saves Drysdale's Marriage
Elly's Animals
Jed Throws a Wingding
Jed Plays Solomon
Duke Steals a Wife
Jed Buys the Freeway
Jed Becomes a Banker
The Family Tree
Jed Cuts the Family Tree
Granny's Spring Tonic
Jed Pays His Income Tax
The Clampetts and the Dodgers
Duke Becomes a Father
The Clampetts Entertain
The Clampetts in Court
The Clampetts Get Psychoanalyzed
The Psychiatrist Gets Clampetted
Elly Becomes a Secretary
Jethro's Friend
""".trimIndent()
    )

    /**
     * Line order is episode order: the first line becomes episode 1, and so on. This block must
     * yield 36 lines, matching season 2's row.
     */
    private val beverlySeason2Titles = titles(
        """
Jed Gets the Misery
Hair-Raising Holiday
Granny's Garden
Elly Starts to School
The Clampett Look
Jethro's First Love
Chickadee Returns
The Clampetts Are Overdrawn
The Clampetts Go Hollywood
Turkey Day
The Garden Party
Elly Needs a Maw
The Clampetts Get Culture
Christmas at the Clampetts
A Man for Elly
The Giant Jackrabbit
The Girl from Home
Lafe Lingers On
The Race for Queen
Lafe Returns
Son of Lafe Returns
The Clampetts Go Fishing
The Critter Doctor
A Bride for Jed
Granny Versus the Weather Bureau
Another Neighbor
The Bank Raising
The Great Crawdad Hunt
The Dress Shop
The House of Granny
The Continental Touch
Jed, Incorporated
Granny Learns to Drive
Cabin in Beverly Hills
Jed Foils a Home Wrecker
Jethro's Graduation
""".trimIndent()
    )

    /**
     * Must yield 34 lines, checked against season 3's row. Adding or removing a line without
     * changing the row stops the object from loading.
     */
    private val beverlySeason3Titles = titles(
        """
Jed Becomes a Movie Mogul
Clampett City
Clampett City General Store
Hedda Hopper's Hollywood
Doctor Jed Clampett
Jed the Heartbreaker
Back to Marineland
Teenage Idol
The Widow Poke Arrives
The Ballet
The Boarder
The Boarder Stays
Start the New Year Right
Clampett General Hospital
The Movie Starlet
Elly in the Movies
Dash Riprock, You Cad
Clampett A-Go-Go
Granny's Romance
Jed's Temptation
Double Naught Jethro
Clampett's Millions
Drysdale's Dog Days
Brewster's Honeymoon
Flatt, Clampett, and Scruggs
Jed and the Countess
Big Daddy, Jed
Cool School is Out
The Big Bank Battle
The Clampetts Versus Automation
Luke's Boy
The Brewsters Return
Jed, the Bachelor
The Art Center
""".trimIndent()
    )

    /**
     * Must yield 32 lines for season 4. A blank line inside the block is dropped by titles() and
     * does not count.
     */
    private val beverlySeason4Titles = titles(
        """
Admiral Jed Clampett
That Old Black Magic
The Sheik
The Private Eye
Possum Day
The Possum Day Parade
The Clampetts Play the Rams
The Courtship of Elly
A Real Nice Neighbor
The Poor Farmer
Hoe Down a-Go-Go
Mrs. Drysdale's Father
Mr. Farquhar Stays On
Military School
The Common Cold
The Richest Woman
The Trotting Horse
The Buggy
The Cat Burglar
The Big Chicken
Sonny Drysdale Returns
Brewster's Baby
The Great Jethro
The Old Folks Home
Flatt and Scruggs Return
The Folk Singers
The Beautiful Maid
Jethro's Pad
The Bird Watchers
Jethro Gets Engaged
Granny Tonics a Birdwatcher
Jethro Goes to College
""".trimIndent()
    )

    /**
     * Must yield 30 lines for season 5.
     */
    private val beverlySeason5Titles = titles(
        """
The Party Line
The Soup Contest
Jethro Takes Love Lessons
The Badger Game
The Badgers Return
The Gorilla
Come Back, Little Herby
Jed in Politics
Clampett Cha Cha Cha
Jed Joins the Board
Granny Lives It Up
The Gloria Swanson Story
The Woodchucks
Foggy Mountain Soap
The Christmas Present
The Flying Saucer
The Mayor of Bug Tussle
Granny Retires
The Clampett Curse
The Indians Are Coming
The Marriage Machine
Elly Comes Out
The Matador
The Gypsy's Warning
His Royal Highness
Super Hawg
The Doctors
Delovely and Scruggs
The Little Monster
The Dahlia Feud
""".trimIndent()
    )

    /**
     * Must yield 30 lines for season 6. Each line becomes one episode, so a title must not be
     * split across lines.
     */
    private val beverlySeason6Titles = titles(
        """
Jed Inherits a Castle
The Clampetts in London
Clampett Castle
Robin Hood of Griffith Park
Robin Hood and the Sheriff
Greetings from the President
The Army Game
Mr. Universe Muscles In
A Plot for Granny
The Social Climbers
Jethro's Military Career
The Reserve Program
The South Rises Again
Jethro in the Reserve
Cimarron Drip
Corn Pone Picassos
The Clampetts Play Cupid
The Housekeeper
The Diner
Topless Anyone?
The Great Snow
The Rass'lin' Clampetts
The Great Tag-Team Match
Jethro Proposes
The Clampetts Fiddle Around
The Soap Opera
Dog Days
The Crystal Gazers
From Rags to Riches
Cousin Roy
""".trimIndent()
    )

    /**
     * Must yield 26 lines for season 7.
     */
    private val beverlySeason7Titles = titles(
        """
A Bundle for Britain
Something for the Queen
War of the Roses
Coming Through the Rye
Ghost of Clampett Castle
Granny Goes to Hooterville
The Italian Cook
The Great Cook-Off
Bonnie, Flatt, and Scruggs
The Thanksgiving Spirit
The Courtship of Homer Noodleman
The Hot-Rod Truck
The Week Before Christmas
Christmas in Hooterville
Drysdale and Friend
Problem Bear
Jethro the Flesh Peddler
Cousin Roy in Movieland
Jed Clampett Enterprises
The Phantom Fifth Floor
The Hired Gun
The Happy Bank
Sam Drucker's Visit
The Guru
The Jogging Clampetts
Collard Greens an' Fatback
""".trimIndent()
    )

    /**
     * Must yield 26 lines for season 8.
     */
    private val beverlySeason8Titles = titles(
        """
Back to the Hills
The Hills of Home
Silver Dollar City Fair
Jane Finds Elly a Man
Wedding Plans
Jed Buys Central Park
The Clampetts in New York
Manhattan Hillbillies
Home Again
Shorty Kellems Moves West
Midnight Shorty
Shorty Go Home
The Hero
Our Hero the Banker
Buzz Bodine, Boy General
The Clampett-Hewes Empire
What Happened to Shorty?
Marry Me, Shorty
Shorty Spits the Hook
Three-Day Reprieve
The Wedding
Annul That Marriage
Hotel for Women
Simon Legree Drysdale
Honest John Returns
Honesty is the Best Policy
""".trimIndent()
    )

    /**
     * Must yield 24 lines for season 9, the last branch of beverlyTitles.
     */
    private val beverlySeason9Titles = titles(
        """
The Pollution Solution
The Clampetts in Washington
Jed Buys the Capitol
Mark Templeton Arrives
Don't Marry a Frogman
Doctor, Cure My Frog
Do You Elly Take This Frog?
The Frog Family
Farm in the Ocean
Shorty to the Rescue
Welcome to the Family
The Great Revelation
The Grunion Invasion
The Girls from Grun
The Grun Incident
Women's Lib
The Teahouse of Jed Clampett
The Palace of Clampett San
Lib and Let Lib
Elly, the Working Girl
Elly, the Secretary
Love Finds Jane Hathaway
The Clampetts Meet Robert Audubon Getty
Jethro Returns
""".trimIndent()
    )

    /* =========================================================
     * THE COSBY SHOW
     * ========================================================= */

    private val cosbySeasonDefinitions = listOf(
        ClassicSeasonDefinition(1, 8701, "1984-1985", 24, COSBY_S1_POSTER, COSBY_S1_BANNER),
        ClassicSeasonDefinition(2, 8702, "1985-1986", 25, COSBY_S2_POSTER, COSBY_S2_BANNER),
        ClassicSeasonDefinition(3, 8703, "1986-1987", 25, COSBY_S3_POSTER, COSBY_S3_BANNER),
        ClassicSeasonDefinition(4, 8704, "1987-1988", 24, COSBY_S4_POSTER, COSBY_S4_BANNER),
        ClassicSeasonDefinition(5, 8705, "1988-1989", 26, COSBY_S5_POSTER, COSBY_S5_BANNER),
        ClassicSeasonDefinition(6, 8706, "1989-1990", 26, COSBY_S6_POSTER, COSBY_S6_BANNER),
        ClassicSeasonDefinition(7, 8707, "1990-1991", 26, COSBY_S7_POSTER, COSBY_S7_BANNER),
        ClassicSeasonDefinition(8, 8708, "1991-1992", 25, COSBY_S8_POSTER, COSBY_S8_BANNER)
    )

    /**
     * Passed without trimIndent at the call site. titles() trims the block itself, so the
     * literal's leading and trailing newlines are dropped and 24 titles remain for season 1.
     */
    private val cosbySeason1Titles = titles("""
Theo's Economic Lesson
Mr. Fish (a.k.a. Goodbye, Mr. Fish)
Bad Dreams
Knight to Night
Is That My Boy?
Breaking With Tradition
One More Time
A Shirt Story
Play It Again, Vanessa
How Ugly Is He?
Bonjour, Sondra
Father's Day
Rudy's Sick
Independence Day
Physician of the Year
Jitterbug Break
Theo and the Joint
Vanessa's New Class
Clair's Case
Back to the Track, Jack
The Younger Woman
Slumber Party
Mr. Quiet
Cliff's Birthday
""")

    /**
     * Must yield 25 titles for season 2. Their episode ids run from 870201 to 870225.
     */
    private val cosbySeason2Titles = titles("""
First Day of School
The Juicer
Happy Anniversary
Cliff in Love
Theo and the Older Woman
Halloween
Denise Drives
Rudy Suits Up
Clair's Sister
Denise's Friend
Clair's Toe
Mrs. Westlake
Vanessa's Bad Grade
The Auction
Theo and Cockroach
The Dentist
Play It Again, Russell
A Touch of Wonder
Full House
Close to Home
Theo's Holiday
An Early Spring
Denise's Decision
The Card Game
Off to the Races
""")

    /**
     * Must yield 25 titles for season 3.
     */
    private val cosbySeason3Titles = titles("""
Bring 'em Back Alive
Food for Thought
Golden Anniversary
Man Talk
Mother, May I?
The March
Theo's Flight
Vanessa's Rich
Denise Gets a D
A Girl and Her Dog
War Stories
Cliff in Charge
Monster Man Huxtable
Rudy Spends the Night
Say Hello to a Good Buy
Denise Gets an Opinion
Calling Doctor Huxtable
You Only Hurt the One You Love
The Shower
Cliff's 50th Birthday
I Know That You Know
Andalusian Flu
Bald and Beautiful
Planning Parenthood
Hillman
""")

    /**
     * Must yield 24 titles for season 4. Each part of a two-part story takes its own line and its
     * own episode number.
     */
    private val cosbySeason4Titles = titles("""
Call of the Wild
Theogate
It's Not Easy Being Green
Cliff's Mistake
Shakespeare
That's Not What I Said
Autumn Gifts
Looking Back (1)
Looking Back (2)
Where's Rudy?
Dance Mania
The Locker Room
The Show Must Go On
Bookworm
Twinkle, Twinkle Little Star
The Visit
The Drum Major
Waterworks
Once Upon a Time
Petanque
Trust Me
Home for the Weekend
The Prom
Gone Fishin'
""")

    /**
     * Must yield 26 titles for season 5.
     */
    private val cosbySeason5Titles = titles("""
Together Again and Again
The Physical
Rudy's All-Nighter
Move It (a.k.a. The Baby Game)
Out of Brooklyn
The Birth (1)
The Birth (2)
Cyranoise de Bergington
How Do You Get to Carnegie Hall?
If the Dress Fits, Wear It
Is There a Hamster in the House?
Truth or Consequences
Cliff Babysits
Mrs. Huxtable Goes to Kindergarten
The Lost Weekend
No Way, Baby
Can I Say Something, Please?
The Dead End Kids Meet Dr. Lotus
The Boys of Winter
It Comes and It Goes
Theo's Women
Birthday Blues
A Room With No View
What He Did for Love
Day of the Locusts
57 Varieties
""")

    /**
     * Must yield 26 titles for season 6.
     */
    private val cosbySeason6Titles = titles("""
Denise: The Saga Continues
Surf's Up
I'm 'In' With the 'In' Crowd
Denise Kendall: Navy Wife
Theo's Gift
Denise Kendall: Babysitter
Shall We Dance?
The Day the Spores Landed
Cliff's Wet Adventure
Grampy and Nu-Nu Visit the Huxtables
Cliff la Dolce
Getting to Know You
Elvin Pays for Dinner
Cliff's Nightmare
Denise Kendall: Singles Counselor
The Birthday Party
Not Everybody Loves the Blues
Rudy's Walk on the Wild Side
Mr. Sandman
Isn't It Romantic?
Theo's Dirty Laundry
What's It All About?
Off to See the Wretched
The Moves
Live and Learn
The Storyteller
""")

    /**
     * Position must line up with cosbySeason7Video. The seventh and eighth lines are the two parts
     * that share one video file, and the ninth line gets the ninth file.
     */
    private val cosbySeason7Titles = titles("""
Same Time Next Year
Bird in the Hand
The Last Barbeque
Period of Adjustment
It's All in the Game
Getting the Story
Just Thinking About It (1)
Just Thinking About It (2)
The Infantry Has Landed (and They've Fallen Off the Roof)
You Can Go Home Again
It's a Boy
Clair's Liberation
It's Your Move
Theo's Final Final
Attack of the Killer B's
Total Control
Adventures in Babysitting
27 And Still Cooking
The Return of the Clairettes
No More Mr. Nice Guy
Home Remedies
Nightmare on Stigwood Avenue
There's Still No Joy in Mudville
Cliff and Jake
Theo and the Kids Part 1
Theo and the Kids Part 2
""")

    /**
     * Must yield 25 titles for season 8. Parentheses and punctuation inside a line are kept, since
     * titles() trims only surrounding whitespace.
     */
    private val cosbySeason8Titles = titles("""
With This Ring?
There's No Place Like This Home
Particles in Motion
Pam Applies to College
Warning: A Double-Lit Candle Can Cause a Meltdown
It's Apparent to Everyone
The Iceman Bricketh
Olivia's Field Trip
For Men Only
Olivia Comes Out of the Closet
Two Is a Crowd
Clair's Place
Theo's Future
The Price Is Wrong
Bring Me the Lip Gloss of Deirdre Arpelle
Eat, Drink and Be Wary
The Getaway
Cliff Gets Jilted
Cliff and Theo Come Clean
Clair's Reunion
Rudy's Retreat
You Can't Stop the Music
Some Gifts Aren't Deductible
And So We Commence (1)
And So We Commence (2)
""")

    /* =========================================================
     * SANFORD AND SON
     * ========================================================= */

    private val sanfordSeason1Titles = titles("""
Crossed Swords
Happy Birthday, Pop
Here Comes the Bride, There Goes the Bride
The Copper Caper
A Matter of Life and Breath
We Were Robbed
A Pad for Lamont
The Great Sanford Siege
Coffins for Sale
The Barracuda
TV or Not TV
The Suitcase Case
The Return of the Barracuda
The Piano Movers
""")

    /**
     * Must yield 24 titles, matching season 2 of sanfordSeasonDefinitions.
     */
    private val sanfordSeason2Titles = titles("""
By the Numbers
Whiplash
The Dowry
Jealousy
Tooth or Consequences
Card Sharps
Have Gun, Will Sell
The Puerto Ricans Are Coming!
The Shootout
Blood Is Thicker Than Junk
Sanford and Son and Sister Makes Three
A Guest in the Yard
Fred & Carol & Fred & Donna
The Light Housekeeper
The Big Party
A Visit from Lena Horne
Lamont Goes African
Watts Side Story
The Infernal Triangle
Pops 'n' Pals
Home Sweet Home for the Aged
Pot Luck
The Kid
Rated X
""")

    /**
     * Must yield 24 titles for season 3. An ellipsis or question mark inside a line stays part of
     * the title.
     */
    private val sanfordSeason3Titles = titles("""
Lamont as Othello
Libra Rising All Over Lamont
Fred, the Reluctant Fingerman
Presenting the Three Degrees
This Little TV Went to Market
Lamont, Is That You?
Fuentes, Fuentes, Sanford & Chico
Superflyer
The Members of the Wedding
The Blind Mellow Jelly Collection
A House Is Not a Poolroom
Grady, The Star Boarder
Wine, Women and Aunt Esther
Mama's Baby, Papa's Maybe
Fred Sanford, Legal Eagle
This Land Is Whose Land?
Fred's Cheating Heart
The Party Crasher
Lamont Goes Karate
Will the Real Fred Sanford Please Do Something?
Tyranny, Thy Name Is Grady
Aunt Esther and Uncle Woodrow Pffttt...
The Way to Lamont's Heart
Hello, Cousin Emma...Goodbye, Cousin Emma
""")

    /**
     * Must yield 25 titles for season 4.
     */
    private val sanfordSeason4Titles = titles("""
The Surprise Party
Matchmaker, Matchmaker
Ol' Brown Eyes Is Back
Grady and His Lady
There'll Be Some Changes Made
Going Out of Business
Home Sweet Home
My Kingdom for a Horse
Sanford and Niece
Julio and Sister and Nephew
Fred's Treasure Garden
Tower Power
A Little Extra Security
The Merger
Once a Thief
The Stand-Ins
Strange Bedfellows
The Masquerade Party
Golden Boy
My Brother-in-Law's Keeper
The Headache
The Stung
The Older Woman
The Over-the-Hill Gag
The Family Man
""")

    /**
     * Must yield 24 titles for season 5.
     */
    private val sanfordSeason5Titles = titles("""
Earthquake II
Divorce, Sanford Style
Bank on This
The Sanford Arms
Steinberg and Son
Brother, Can You Spare an Act?
Della, Della, Della
Donna Pops the Question
My Fair Esther
Sanford and Rising Son
The Olympics
Ebenezer Sanford
The Oddfather
Can You Chop This?
Greatest Show in Watts
Fred Sanford Has a Baby
The TV Addict
Lamont in Love
The Escorts
The Engagement Man Always Rings Twice
The Director
A Pain in the Neck
Sergeant Gork
Camping Trip
""")

    /**
     * Must yield 25 titles for season 6. Each part of a three-part story takes its own line.
     */
    private val sanfordSeason6Titles = titles("""
The Hawaiian Connection (1)
The Hawaiian Connection (2)
The Hawaiian Connection (3)
California Crude
The Stakeout
I Dream of Choo Choo Rabinowitz
The Winning Ticket
Committee Man
Fred's Extra Job
Carol
Aunt Esther Has a Baby
Aunt Esther Meets Her Son
Sanford and Gong
Here Today, Gone Today
Fred Meets Redd
Chinese Torture
A Matter of Silence
When John Comes Marching Home
The Reverend Sanford
The Will
Fred the Activist
The Lucky Streak
Funny, You Don't Look It
Fred Sings the Blues
School Daze
""")

    /* =========================================================
     * GOOD TIMES
     * ========================================================= */

    private val goodTimesSeason1Titles = titles("""
Too Old Blues
Black Jesus
Getting Up the Rent
God's Business Is Good Business
Michael Gets Suspended
Sex and the Evans Family
Junior Gets a Patron
Junior the Senior
The Visitor
Springtime in the Ghetto
The TV Commercial
The Check-Up
My Son the Lover
""",)

    /**
     * Must yield 24 titles for season 2. The season 1 block above ends in a trailing comma, which
     * Kotlin allows in an argument list.
     */
    private val goodTimesSeason2Titles = titles("""
Florida Flips
J.J. Becomes a Man (1)
J.J. Becomes a Man (2)
Crosstown Buses Run All Day, Doodah, Doodah
The Man I Most Admire
Thelma's Young Man
The I.Q. Test
The Encyclopedia Hustle
The Gang (1)
The Gang (2)
Florida, the Matchmaker
The Windfall
Sometimes There's No Bottom in the Bottle
Florida's Big Gig
Florida Goes to School
The Nude
The Family Business
The Debutante Ball
The Dinner Party
The Houseguest
My Girl Henrietta
The Enlistment
Thelma's Scholarship
The Lunch Money Ripoff
""")

    /**
     * Must yield 24 titles for season 3.
     */
    private val goodTimesSeason3Titles = titles("""
A Real Cool Job
The Family Gun
Operation Florida
Love in the Ghetto
Florida's Rich Cousin
The Weekend
The Baby
Michael's Big Fall
The Politicians
Willona's Dilemma
Florida's Protest
The Mural
A Loss of Confidence
Cousin Cleatus
The Family Tree
A Place to Die
J.J.'s Fiancee (1)
J.J.'s Fiancee (2)
Sweet Daddy Williams
The Investigation
J.J. in Trouble
Florida the Woman
The Break Up
The Rent Party
""")

    /**
     * Must yield 24 titles for season 4. Each numbered part is its own episode.
     */
    private val goodTimesSeason4Titles = titles("""
The Big Move (1)
The Big Move (2)
J.J. and the Older Woman
Michael the Warlord
Michael's Great Romance
Evans Versus Davis
J.J.'s New Career (1)
J.J.'s New Career (2)
Grandpa's Visit
Rich Is Better Than Poor...Maybe
Florida's Night Out
The Judy Cohen Story
The Comedian and the Loan Sharks
The Hustle
Thelma's African Romance (1)
Thelma's African Romance (2)
Willona's Surprise
A Friend in Need
A Stormy Relationship
Florida and Carl
My Son, the Father
J.J. in Business
Love Has a Spot on His Lung (1)
Love Has a Spot on His Lung (2)
""")

    /**
     * Must yield 24 titles for season 5. The four-part opener takes four lines.
     */
    private val goodTimesSeason5Titles = titles("""
The Evans Get Involved (1)
The Evans Get Involved (2)
The Evans Get Involved (3)
The Evans Get Involved (4)
Thelma Moves Out
Willona, the Fuzz
Wheels
Breaker, Breaker
Bye-Bye Bookman
Thelma's Brief Encounter
Requiem for a Wino
Penny's Christmas
No More Mr. Nice Guy
Willona's Mr. Right
J.J. and the Boss' Daughter
Where There's Smoke
I Had a Dream
The Boarder
J.J.'s Condition
Willona, the Other Woman
Something Old, Something New
Willona's New Job
Write On, Thelma
That's Entertainment, Evans Style
""")

    /**
     * Must yield 24 titles for season 6.
     */
    private val goodTimesSeason6Titles = titles("""
Florida's Homecoming (1)
Florida's Homecoming (2)
Florida's Homecoming (3): The Wedding
Florida's Homecoming (4): United We Stand
Florida Gets a Job
Stomach Mumps
J.J. the Teacher
Michael's Decision
J.J. and the Plumber's Helper
The Witness
The Snow Storm
The Traveling Christmas
House Hunting
Florida's Favorite Passenger (1)
Florida's Favorite Passenger (2)
Blood Will Tell
Where Have All the Doctors Gone?
J.J. and T.C.
The Physical
A Matter of Mothers
The End of the Rainbow
The Evans' Dilemma
The Art Contest
Cousin Raymond
""")

    /* =========================================================
     * FAT ALBERT AND THE COSBY KIDS
     * ========================================================= */

    private val fatAlbertSeason1Titles = titles("""
            Lying
            The Runt
            The Stranger
            Creativity
            Fish out of Water
            Moving
            Playing Hookey
            The Hospital
            Begging Benny
            The Hero
            The Prankster
            Four Eyes
            The Tomboy
            Stagefright
        """)

    /**
     * Indented block. titles() removes the common indent and then trims each line, so the depth of
     * indentation has no effect. Must yield eight titles for season 2.
     */
    private val fatAlbertSeason2Titles = titles("""
            The Bully
            Smart Kid
            Mister Big Time
            The Newcomer
            What Does Dad Do?
            Mom or Pop
            How the West Was Lost
            Sign Off
        """)

    /**
     * Must yield six titles for season 3.
     */
    private val fatAlbertSeason3Titles = titles("""
            The Fuzz
            Ounce of Prevention
            Fat Albert Meets Dan Cupid
            Take Two, They're Small
            The Animal Lover
            Little Tough Guy
        """)

    /**
     * Must yield eight titles for season 4.
     */
    private val fatAlbertSeason4Titles = titles("""
            Smoke Gets in Your Hair
            What Say?
            Readin', Ritin' and Rudy
            Suede Simpson
            Little Business
            TV or Not TV
            The Shuttered Window
            Junk Food
        """)

    /**
     * Must yield eight titles for season 5.
     */
    private val fatAlbertSeason5Titles = titles("""
            In My Merry Busmobile
            The Dancer
            Spare the Rod
            Sweet Sorrow
            Poll Time
            The Mainstream
            Free Ride
            Soft Core
        """)

    /**
     * Must yield eight titles for season 6.
     */
    private val fatAlbertSeason6Titles = titles("""
            Pain, Pain, Go Away
            The Rainbow
            The Secret
            Easy Pickin's
            Good Ol' Dudes
            Heads or Trails
            Pot of Gold
            The Gunslinger
        """)

    /**
     * Must yield eight titles for season 7. Non-ASCII letters in a title pass through unchanged.
     */
    private val fatAlbertSeason7Titles = titles("""
            Habla Español
            Two by Two
            Parking Dog
            Water You Waiting For?
            The New Father
            The Double Cross
            Little Girl Found
            Watch That First Step
        """)

    /**
     * The largest block, 50 titles. The count must match season 8's row, and episode ids reach
     * 900850.
     */
    private val fatAlbertSeason8Titles = titles("""
            Have a Heart
            Watch Thy Neightborhood
            Cosby's Classics
            Justice Good as Ever
            Rebop for Bebop
            Sinister Stranger
            Handwriting on the Wall
            Busted
            It All Ads Up
            Never Say Never
            Don't Call Us
            The Runner
            Video Mania
            You Gotta Have Art
            Love Live the Queen
            The Joker
            Second Chance
            Kiss and Tell
            Teenage Mom
            Film Follies
            Harvest Moon
            Read Baby Read
            The Whiskey Kid
            Millionaire Madness
            Call of the Wild
            Funny Business
            Three Strikes and You're In
            What's the ID?
            Rules Is Cool
            The Birds, the Bees and Dumb Donald
            Double or Nothing
            Hot Wheels
            No Place Like Home
            Not So Loud
            The Jinx
            You Don't Say
            Amiss with Amish
            Gang Wars
            Computer Caper
            We All Scream for Ice Cream
            Superdudes
            Painting the Town
            Rudy and the Beast
            Wheeler
            Faking the Grade
            Write On
            Cable Caper
            Say Uncle
            No News is Good News
            Attitude of Gratitude
        """)

    // Season tables must agree with the series totals and with the title lists.
    init {
        // Runs once, when the object is first used. A failed require throws
        // IllegalArgumentException, which on the JVM reaches the first caller as an
        // ExceptionInInitializerError. The block must sit after every title list and season table,
        // because Kotlin initializes object members in source order; placed above them, the
        // lookups would read fields not yet set.
        require(beverlySeasonDefinitions.sumOf { it.episodeCount } == BEVERLY_TOTAL_EPISODES)
        // Cosby total check. 201 is also the episodeCount the Cosby series reports.
        require(cosbySeasonDefinitions.sumOf { it.episodeCount } == COSBY_TOTAL_EPISODES)
        // Sanford total check against 136.
        require(sanfordSeasonDefinitions.sumOf { it.episodeCount } == SANFORD_TOTAL_EPISODES)
        // Good Times total check against 133.
        require(goodTimesSeasonDefinitions.sumOf { it.episodeCount } == GOOD_TIMES_TOTAL_EPISODES)
        // Fat Albert total check against 110.
        require(fatAlbertSeasonDefinitions.sumOf { it.episodeCount } == FAT_ALBERT_TOTAL_EPISODES)
        // Each row's title lookup must return exactly episodeCount titles. A seasonNumber with no
        // branch in beverlyTitles returns an empty list, so such a row fails unless its count is
        // 0.
        beverlySeasonDefinitions.forEach { require(beverlyTitles(it.seasonNumber).size == it.episodeCount) }
        // Reads the same Cosby title blocks that getCosbyEpisodes uses, so the count check covers
        // the episodes that are built.
        cosbySeasonDefinitions.forEach { require(cosbyTitles(it.seasonNumber).size == it.episodeCount) }
        sanfordSeasonDefinitions.forEach { require(sanfordTitles(it.seasonNumber).size == it.episodeCount) }
        goodTimesSeasonDefinitions.forEach { require(goodTimesTitles(it.seasonNumber).size == it.episodeCount) }
        // The Fat Albert blocks are indented differently from the others. This check confirms that
        // titles() still finds every line.
        fatAlbertSeasonDefinitions.forEach { require(fatAlbertTitles(it.seasonNumber).size == it.episodeCount) }
    }

    /**
     * Splits a multi-line block into one title per non-blank line, keeping their order. trimIndent
     * removes the common indent, then each line is trimmed again, so mixed indentation or a stray
     * space still gives clean titles. Blank lines are dropped, including those around the block.
     * Duplicate lines are kept as separate episodes. For example, a block of a newline, two
     * indented titles and a newline gives a two-element list.
     */
    private fun titles(block: String): List<String> {
        return block.trimIndent()
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toList()
    }

    /**
     * Maps a season number to its title block. Any number outside 1 to 9 gets an empty list, so
     * callers get no episodes rather than an exception.
     */
    private fun beverlyTitles(season: Int): List<String> {
        return when (season) {
            1 -> beverlySeason1Titles
            2 -> beverlySeason2Titles
            3 -> beverlySeason3Titles
            4 -> beverlySeason4Titles
            5 -> beverlySeason5Titles
            6 -> beverlySeason6Titles
            7 -> beverlySeason7Titles
            8 -> beverlySeason8Titles
            9 -> beverlySeason9Titles
            else -> emptyList()
        }
    }

    /**
     * Maps a Cosby season number, 1 to 8, to its block. Any other number gets an empty list.
     */
    private fun cosbyTitles(season: Int): List<String> {
        return when (season) {
            1 -> cosbySeason1Titles
            2 -> cosbySeason2Titles
            3 -> cosbySeason3Titles
            4 -> cosbySeason4Titles
            5 -> cosbySeason5Titles
            6 -> cosbySeason6Titles
            7 -> cosbySeason7Titles
            8 -> cosbySeason8Titles
            else -> emptyList()
        }
    }

    /**
     * Maps an episode number to its video URL, for Cosby season 7 only; getCosbyEpisodes calls it
     * just for that season. Episodes 7 and 8 share one URL. Numbers outside 1 to 26 return empty
     * text, which classicEpisode treats as not playable.
     */
    private fun cosbySeason7Video(episode: Int): String {
        return when (episode) {
            1 -> COSBY_S7_E1_ARCHIVE_VIDEO
            2 -> COSBY_S7_E2_ARCHIVE_VIDEO
            3 -> COSBY_S7_E3_ARCHIVE_VIDEO
            4 -> COSBY_S7_E4_ARCHIVE_VIDEO
            5 -> COSBY_S7_E5_ARCHIVE_VIDEO
            6 -> COSBY_S7_E6_ARCHIVE_VIDEO
            7, 8 -> COSBY_S7_E7_8_ARCHIVE_VIDEO
            9 -> COSBY_S7_E9_ARCHIVE_VIDEO
            10 -> COSBY_S7_E10_ARCHIVE_VIDEO
            11 -> COSBY_S7_E11_ARCHIVE_VIDEO
            12 -> COSBY_S7_E12_ARCHIVE_VIDEO
            13 -> COSBY_S7_E13_ARCHIVE_VIDEO
            14 -> COSBY_S7_E14_ARCHIVE_VIDEO
            15 -> COSBY_S7_E15_ARCHIVE_VIDEO
            16 -> COSBY_S7_E16_ARCHIVE_VIDEO
            17 -> COSBY_S7_E17_ARCHIVE_VIDEO
            18 -> COSBY_S7_E18_ARCHIVE_VIDEO
            19 -> COSBY_S7_E19_ARCHIVE_VIDEO
            20 -> COSBY_S7_E20_ARCHIVE_VIDEO
            21 -> COSBY_S7_E21_ARCHIVE_VIDEO
            22 -> COSBY_S7_E22_ARCHIVE_VIDEO
            23 -> COSBY_S7_E23_ARCHIVE_VIDEO
            24 -> COSBY_S7_E24_ARCHIVE_VIDEO
            25 -> COSBY_S7_E25_ARCHIVE_VIDEO
            26 -> COSBY_S7_E26_ARCHIVE_VIDEO
            else -> ""
        }
    }

    /**
     * Maps a Sanford season number, 1 to 6, to its block. Any other number gets an empty list.
     */
    private fun sanfordTitles(season: Int): List<String> {
        return when (season) {
            1 -> sanfordSeason1Titles
            2 -> sanfordSeason2Titles
            3 -> sanfordSeason3Titles
            4 -> sanfordSeason4Titles
            5 -> sanfordSeason5Titles
            6 -> sanfordSeason6Titles
            else -> emptyList()
        }
    }

    /**
     * Maps a Good Times season number, 1 to 6, to its block. Any other number gets an empty list.
     */
    private fun goodTimesTitles(season: Int): List<String> {
        return when (season) {
            1 -> goodTimesSeason1Titles
            2 -> goodTimesSeason2Titles
            3 -> goodTimesSeason3Titles
            4 -> goodTimesSeason4Titles
            5 -> goodTimesSeason5Titles
            6 -> goodTimesSeason6Titles
            else -> emptyList()
        }
    }

    /**
     * Maps a Fat Albert season number, 1 to 8, to its block. Any other number gets an empty list.
     */
    private fun fatAlbertTitles(season: Int): List<String> {
        return when (season) {
            1 -> fatAlbertSeason1Titles
            2 -> fatAlbertSeason2Titles
            3 -> fatAlbertSeason3Titles
            4 -> fatAlbertSeason4Titles
            5 -> fatAlbertSeason5Titles
            6 -> fatAlbertSeason6Titles
            7 -> fatAlbertSeason7Titles
            8 -> fatAlbertSeason8Titles
            else -> emptyList()
        }
    }

    /**
     * Builds one episode from its position and season row. The default duration and rating apply
     * when a caller omits them, and an omitted videoUrl leaves the episode unplayable. Besides the
     * id and description, the episode gets an empty list, fixed false flags, null and zero
     * counters in the remaining positional slots.
     */
    private fun classicEpisode(
        seriesId: Int,
        ownerUid: String,
        season: Int,
        seasonId: Int,
        episode: Int,
        title: String,
        showTitle: String,
        poster: String,
        year: String,
        videoUrl: String = "",
        duration: String = "25m",
        rating: String = "TV-PG"
    ): CreatorEpisode {
        // One check drives three outputs: the two boolean slots that receive playable, and the
        // moderation status, which is APPROVED for an http(s) URL and PENDING otherwise. So an
        // episode with a video never stays PENDING, and one without a video never becomes
        // APPROVED, whatever the series status is.
        val playable = isConfiguredMediaUrl(videoUrl)
        // The id packs series, season and episode into one Int: seriesId × 1000 + season × 100 +
        // episode. For example, 870 × 1000 + 7 × 100 + 26 = 870726. It stays unique only while
        // episode numbers stay below 100 and seasons below 10. The description follows the pattern
        // show · Season 2 · Episode 5 · title, ending with a full stop.
        return CreatorEpisode(
            seriesId * 1000 + season * 100 + episode,
            ownerUid,
            seriesId,
            season,
            seasonId,
            episode,
            title,
            "$showTitle · Season $season · Episode $episode · $title.",
            poster,
            videoUrl,
            duration,
            rating,
            emptyList(),
            false,
            playable,
            if (playable) MfahModerationStatus.APPROVED else MfahModerationStatus.PENDING,
            null,
            playable,
            false,
            0L,
            year,
            0
        )
    }

    /**
     * Builds one season's episodes. first throws NoSuchElementException for a season with no row.
     * beverlyHillbilliesSeries passes only numbers taken from the rows, so that does not arise
     * there.
     */
    private fun getBeverlyEpisodes(season: Int): List<CreatorEpisode> {
        // The row supplies the season id, the poster shared by all its episodes, and the year
        // range.
        val definition = beverlySeasonDefinitions.first { it.seasonNumber == season }

        // Episode numbers come from list position, starting at 1. Reordering a title block
        // therefore renumbers the episodes and changes their ids.
        return beverlyTitles(season).mapIndexed { index, title ->
            val episode = index + 1
            // Only season 1 episode 1 gets the video URL and the 24:52 duration. All other
            // episodes get no URL and the 25m default, so they are built unplayable and PENDING.
            classicEpisode(BEVERLY_SERIES_ID, CLASSIC_TV_OWNER, season, definition.seasonId, episode, title, "The Beverly Hillbillies", definition.posterUrl, definition.yearRange, videoUrl = if (season == 1 && episode == 1) BEVERLY_EPISODE_ONE_VIDEO else "", duration = if (season == 1 && episode == 1) "24:52" else "25m")
        }
    }

    /**
     * Same pattern for Cosby. A season with no row throws NoSuchElementException from first.
     */
    private fun getCosbyEpisodes(season: Int): List<CreatorEpisode> {
        val definition = cosbySeasonDefinitions.first { it.seasonNumber == season }

        // Episode numbers come from title position, which is also the key into cosbySeason7Video.
        return cosbyTitles(season).mapIndexed { index, title ->
            val episode = index + 1
            // Season 7 episodes take their file from cosbySeason7Video and so come out playable
            // and APPROVED; every other season passes no URL. Every episode gets the 23-25m
            // duration.
            classicEpisode(COSBY_SERIES_ID, CLASSIC_TV_OWNER, season, definition.seasonId, episode, title, "The Cosby Show", definition.posterUrl, definition.yearRange, videoUrl = if (season == 7) cosbySeason7Video(episode) else "", duration = "23-25m")
        }
    }

    /**
     * Same pattern for Sanford. No video URL is passed, so every episode is built unplayable and
     * PENDING.
     */
    private fun getSanfordEpisodes(season: Int): List<CreatorEpisode> {
        val definition = sanfordSeasonDefinitions.first { it.seasonNumber == season }

        // The episode number is position plus one. Duration is 22-26m for every episode.
        return sanfordTitles(season).mapIndexed { index, title ->
            classicEpisode(SANFORD_SERIES_ID, CLASSIC_TV_OWNER, season, definition.seasonId, index + 1, title, "Sanford and Son", definition.posterUrl, definition.yearRange, duration = "22-26m")
        }
    }

    /**
     * Same pattern for Good Times. No video URL is passed, so every episode is unplayable and
     * PENDING.
     */
    private fun getGoodTimesEpisodes(season: Int): List<CreatorEpisode> {
        val definition = goodTimesSeasonDefinitions.first { it.seasonNumber == season }

        // The episode number is position plus one, with the 22-26m duration throughout.
        return goodTimesTitles(season).mapIndexed { index, title ->
            classicEpisode(GOOD_TIMES_SERIES_ID, CLASSIC_TV_OWNER, season, definition.seasonId, index + 1, title, "Good Times", definition.posterUrl, definition.yearRange, duration = "22-26m")
        }
    }

    /**
     * Same pattern for Fat Albert. No video URL is passed, so every episode is unplayable and
     * PENDING.
     */
    private fun getFatAlbertEpisodes(season: Int): List<CreatorEpisode> {
        val definition = fatAlbertSeasonDefinitions.first { it.seasonNumber == season }

        // Passes 25m and TV-PG explicitly; these equal classicEpisode's defaults.
        return fatAlbertTitles(season).mapIndexed { index, title ->
            classicEpisode(FAT_ALBERT_SERIES_ID, CLASSIC_TV_OWNER, season, definition.seasonId, index + 1, title, "Fat Albert and the Cosby Kids", definition.posterUrl, definition.yearRange, duration = "25m", rating = "TV-PG")
        }
    }

    // The series, season and reel rows below name the models' fields in their own words; these map them.
    private fun CreatorSeason(id: Int, number: Int, name: String, description: String, posterUrl: String, bannerUrl: String, episodes: List<CreatorEpisode>) =
        com.raltefen.CreatorSeason(id, number, name, description, posterUrl, bannerUrl, episodes)

    /**
     * Same-name wrapper: inside this object, calls to CreatorSeries resolve to this member
     * function, which forwards to the real model by its fully qualified name. Calling the short
     * name here would call the wrapper itself. Watch the renames: rating goes to contentRating
     * while tmdbRating goes to rating. cast goes to studioName, customCategories to
     * contentWarnings, customGenres to category, releaseDateLabel to year and previewCode to
     * promoReelId.
     */
    private fun CreatorSeries(
        id: Int, ownerUid: String, name: String, ownerName: String, cast: String, description: String, posterUrl: String,
        bannerUrl: String, trailerUrl: String = "", categories: String, rating: String, customCategories: List<String>, sponsored: Boolean,
        isPublished: Boolean, moderationStatus: MfahModerationStatus, moderationFeedback: String?, allowPublicContribution: Boolean,
        releaseDateLabel: String, totalEpisodes: Int, totalMinutes: Long, tmdbRating: Float, seriesType: String, customGenres: String,
        uncutEpisodes: Boolean, isFixture: Boolean, useSeasonGrid: Boolean, previewCode: String, seasons: List<CreatorSeason>
    ) = com.raltefen.CreatorSeries(
        id = id, ownerUid = ownerUid, title = name, creatorName = ownerName, studioName = cast, description = description,
        posterUrl = posterUrl, bannerUrl = bannerUrl, trailerUrl = trailerUrl, genre = categories, contentRating = rating,
        contentWarnings = customCategories, isPublished = isPublished, moderationStatus = moderationStatus,
        moderationReason = moderationFeedback, year = releaseDateLabel, episodeCount = totalEpisodes, rating = tmdbRating,
        type = seriesType, category = customGenres, promoReelId = previewCode, seasons = seasons
    )

    /**
     * Same-name wrapper for the reel model, resolved the same way. Renames: previewCode becomes
     * the reel id and previewUrl the videoUrl. tags become hashtags, ownerUid the creatorId,
     * contributorName the soundArtist and posterUrl the albumArtworkUrl. bookmarks become
     * savesCount, seriesType and seriesId the promoted content type and id, and rosterCall the
     * cta.
     */
    private fun Reel(
        previewCode: String, previewUrl: String, thumbnailUrl: String, caption: String, tags: List<String>, ownerUid: String,
        ownerName: String, artistName: String, contributorName: String, posterUrl: String, audioSource: String, isV2: Boolean,
        likes: Long, comments: Long, shares: Long, bookmarks: Long, views: Long, seriesType: String, seriesId: String,
        rosterCall: String, rating: String, showRosterButton: Boolean, moderationIsFixture: Boolean, moderationStatus: MfahModerationStatus
    ) = com.raltefen.Reel(
        id = previewCode, videoUrl = previewUrl, thumbnailUrl = thumbnailUrl, caption = caption, hashtags = tags, creatorId = ownerUid,
        creatorName = ownerName, artistName = artistName, soundArtist = contributorName, albumArtworkUrl = posterUrl,
        soundSource = audioSource, likesCount = likes, commentsCount = comments, sharesCount = shares, savesCount = bookmarks,
        viewCount = views, promotedContentType = seriesType, promotedContentId = seriesId, cta = rosterCall,
        contentRating = rating, moderationStatus = moderationStatus
    )

    /**
     * Assembles the full series on every call. Each of the nine rows becomes a season holding
     * freshly built episodes, 274 in all, so each read of sitcomFixtures rebuilds all of them.
     */
    private fun beverlyHillbilliesSeries(): CreatorSeries {
        // Series-level status only. Episode statuses come from their own video URLs, so most
        // episodes of this APPROVED series are PENDING.
        val status = MfahModerationStatus.APPROVED

        // Season order follows beverlySeasonDefinitions. The description embeds the row's year
        // range and count, ending for example in Season 4 · 1965-1966 · 32 episodes.
        val seasons = beverlySeasonDefinitions.map { definition ->
            CreatorSeason(
                id = definition.seasonId,
                number = definition.seasonNumber,
                name = "Season ${definition.seasonNumber}",
                description = "The Beverly Hillbillies · Season ${definition.seasonNumber} · ${definition.yearRange} · ${definition.episodeCount} episodes.",
                posterUrl = definition.posterUrl,
                bannerUrl = definition.bannerUrl,
                episodes = getBeverlyEpisodes(definition.seasonNumber)
            )
        }

        // trailerUrl reuses the season 1 episode 1 video. previewCode equals the id of the first
        // reel in reelFixtures, which is how the series points at its promo reel.
        return CreatorSeries(
            id = BEVERLY_SERIES_ID,
            ownerUid = "mfah_classic_tv",
            name = "The Beverly Hillbillies",
            ownerName = "MFAH Classic Television",
            cast = "Filmways / CBS",
            description = "The Clampett family becomes wealthy after oil is discovered on their land and moves from the Ozarks to Beverly Hills.",
            posterUrl = BEVERLY_SERIES_POSTER,
            bannerUrl = BEVERLY_SERIES_BANNER,
            trailerUrl = BEVERLY_EPISODE_ONE_VIDEO,
            categories = "Comedy",
            rating = "TV-PG",
            customCategories = emptyList(),
            sponsored = false,
            isPublished = true,
            moderationStatus = status,
            moderationFeedback = null,
            allowPublicContribution = true,
            releaseDateLabel = "1962-1971",
            totalEpisodes = BEVERLY_TOTAL_EPISODES,
            totalMinutes = 0L,
            tmdbRating = 0f,
            seriesType = "SITCOM",
            customGenres = "Classic Comedy",
            uncutEpisodes = false,
            isFixture = true,
            useSeasonGrid = false,
            previewCode = "fixture_beverly_promo",
            seasons = seasons
        )
    }

    /**
     * Same assembly as the Beverly builder, over cosbySeasonDefinitions: eight seasons and 201
     * episodes, with season 7 the only playable season.
     */
    private fun cosbyShowSeries(): CreatorSeries {
        // Series-level status. Episodes outside season 7 are still PENDING through classicEpisode.
        val status = MfahModerationStatus.APPROVED

        // One season per row, in row order, each filled by getCosbyEpisodes.
        val seasons = cosbySeasonDefinitions.map { definition ->
            CreatorSeason(
                id = definition.seasonId,
                number = definition.seasonNumber,
                name = "Season ${definition.seasonNumber}",
                description = "The Cosby Show · Season ${definition.seasonNumber} · ${definition.yearRange} · ${definition.episodeCount} episodes.",
                posterUrl = definition.posterUrl,
                bannerUrl = definition.bannerUrl,
                episodes = getCosbyEpisodes(definition.seasonNumber)
            )
        }

        // No trailerUrl is passed, so the wrapper's default applies. previewCode matches the Cosby
        // reel's id.
        return CreatorSeries(
            id = COSBY_SERIES_ID,
            ownerUid = "mfah_classic_tv",
            name = "The Cosby Show",
            ownerName = "MFAH Classic Television",
            cast = "Carsey-Werner Productions",
            description = "Family comedy following Cliff and Clair Huxtable and their children in Brooklyn.",
            posterUrl = COSBY_SERIES_POSTER,
            bannerUrl = COSBY_SERIES_BANNER,
            categories = "Comedy / Family",
            rating = "TV-PG",
            customCategories = emptyList(),
            sponsored = false,
            isPublished = true,
            moderationStatus = status,
            moderationFeedback = null,
            allowPublicContribution = true,
            releaseDateLabel = "1984-1992",
            totalEpisodes = COSBY_TOTAL_EPISODES,
            totalMinutes = 0L,
            tmdbRating = 0f,
            seriesType = "SITCOM",
            customGenres = "Family Comedy",
            uncutEpisodes = false,
            isFixture = true,
            useSeasonGrid = false,
            previewCode = "fixture_cosby_s7_promo",
            seasons = seasons
        )
    }

    /**
     * Same assembly, but the series is built PENDING, unpublished and closed to public
     * contribution, with no promo code and no playable episode.
     */
    private fun sanfordAndSonSeries(): CreatorSeries {
        // PENDING here matches every episode's status, since none has a video URL.
        val status = MfahModerationStatus.PENDING

        // One season per row, filled by getSanfordEpisodes.
        val seasons = sanfordSeasonDefinitions.map { definition ->
            CreatorSeason(
                id = definition.seasonId,
                number = definition.seasonNumber,
                name = "Season ${definition.seasonNumber}",
                description = "Sanford and Son · Season ${definition.seasonNumber} · ${definition.yearRange} · ${definition.episodeCount} episodes.",
                posterUrl = definition.posterUrl,
                bannerUrl = definition.bannerUrl,
                episodes = getSanfordEpisodes(definition.seasonNumber)
            )
        }

        // An empty previewCode leaves promoReelId empty; no reel in reelFixtures carries this
        // series id.
        return CreatorSeries(
            id = SANFORD_SERIES_ID,
            ownerUid = "mfah_classic_tv",
            name = "Sanford and Son",
            ownerName = "MFAH Classic Television",
            cast = "Tandem Productions / NBC",
            description = "Classic comedy following Fred G. Sanford and his son Lamont as they run their family junk business in the Watts neighborhood of Los Angeles.",
            posterUrl = SANFORD_POSTER_URL,
            bannerUrl = SANFORD_BANNER_URL,
            categories = "Comedy",
            rating = "TV-PG",
            customCategories = emptyList(),
            sponsored = false,
            isPublished = false,
            moderationStatus = status,
            moderationFeedback = null,
            allowPublicContribution = false,
            releaseDateLabel = "1972-1977",
            totalEpisodes = SANFORD_TOTAL_EPISODES,
            totalMinutes = 0L,
            tmdbRating = 0f,
            seriesType = "SITCOM",
            customGenres = "Classic Comedy",
            uncutEpisodes = false,
            isFixture = true,
            useSeasonGrid = false,
            previewCode = "",
            seasons = seasons
        )
    }

    /**
     * Same assembly for Good Times: PENDING, unpublished, no promo code and no playable episode.
     */
    private fun goodTimesSeries(): CreatorSeries {
        // Matches every episode's PENDING status.
        val status = MfahModerationStatus.PENDING

        // One season per row, filled by getGoodTimesEpisodes.
        val seasons = goodTimesSeasonDefinitions.map { definition ->
            CreatorSeason(
                id = definition.seasonId,
                number = definition.seasonNumber,
                name = "Season ${definition.seasonNumber}",
                description = "Good Times · Season ${definition.seasonNumber} · ${definition.yearRange} · ${definition.episodeCount} episodes.",
                posterUrl = definition.posterUrl,
                bannerUrl = definition.bannerUrl,
                episodes = getGoodTimesEpisodes(definition.seasonNumber)
            )
        }

        // isPublished is false and previewCode is empty, as in the Sanford builder.
        return CreatorSeries(
            id = GOOD_TIMES_SERIES_ID,
            ownerUid = "mfah_classic_tv",
            name = "Good Times",
            ownerName = "MFAH Classic Television",
            cast = "Tandem Productions / CBS",
            description = "Classic family comedy following the Evans family as they face everyday life, family challenges and hard times in Chicago.",
            posterUrl = GOOD_TIMES_POSTER_URL,
            bannerUrl = GOOD_TIMES_BANNER_URL,
            categories = "Comedy / Family",
            rating = "TV-PG",
            customCategories = emptyList(),
            sponsored = false,
            isPublished = false,
            moderationStatus = status,
            moderationFeedback = null,
            allowPublicContribution = false,
            releaseDateLabel = "1974-1979",
            totalEpisodes = GOOD_TIMES_TOTAL_EPISODES,
            totalMinutes = 0L,
            tmdbRating = 0f,
            seriesType = "SITCOM",
            customGenres = "Classic Family Comedy",
            uncutEpisodes = false,
            isFixture = true,
            useSeasonGrid = false,
            previewCode = "",
            seasons = seasons
        )
    }

    /**
     * Same assembly for Fat Albert, with the shared logo art on the series, every season and every
     * episode.
     */
    private fun fatAlbertSeries(): CreatorSeries {
        // Matches every episode's PENDING status.
        val status = MfahModerationStatus.PENDING

        // One season per row, filled by getFatAlbertEpisodes. Year ranges here include gaps
        // between seasons.
        val seasons = fatAlbertSeasonDefinitions.map { definition ->
            CreatorSeason(
                id = definition.seasonId,
                number = definition.seasonNumber,
                name = "Season ${definition.seasonNumber}",
                description = "Fat Albert and the Cosby Kids · Season ${definition.seasonNumber} · ${definition.yearRange} · ${definition.episodeCount} episodes.",
                posterUrl = definition.posterUrl,
                bannerUrl = definition.bannerUrl,
                episodes = getFatAlbertEpisodes(definition.seasonNumber)
            )
        }

        // The poster and banner both use the shared logo constants rather than per-season art.
        return CreatorSeries(
            id = FAT_ALBERT_SERIES_ID,
            ownerUid = "mfah_classic_tv",
            name = "Fat Albert and the Cosby Kids",
            ownerName = "MFAH Classic Television",
            cast = "Filmation / CBS",
            description = "Animated comedy-drama following Fat Albert and the Cosby Kids, with stories centered on friendship, family, school and everyday life lessons.",
            posterUrl = FAT_ALBERT_POSTER_URL,
            bannerUrl = FAT_ALBERT_BANNER_URL,
            categories = "Animation / Comedy / Family",
            rating = "TV-PG",
            customCategories = emptyList(),
            sponsored = false,
            isPublished = false,
            moderationStatus = status,
            moderationFeedback = null,
            allowPublicContribution = false,
            releaseDateLabel = "1972-1985",
            totalEpisodes = FAT_ALBERT_TOTAL_EPISODES,
            totalMinutes = 0L,
            tmdbRating = 0f,
            seriesType = "SITCOM",
            customGenres = "Classic Animation",
            uncutEpisodes = false,
            isFixture = true,
            useSeasonGrid = false,
            previewCode = "",
            seasons = seasons
        )
    }

    /* =========================================================
     * MFAH CINEMA
     * ========================================================= */

    private fun fifthElementFilm(): CreatorFilm {
        // Film status is fixed here and does not depend on whether the movie URL is playable.
        val status = MfahModerationStatus.APPROVED

        // CreatorFilm takes positional arguments, so their order must match its constructor. The
        // banner and trailer go through optionalMedia, which turns this drawable banner and a
        // non-http trailer into null. The movie URL is passed as is, and isConfiguredMediaUrl of
        // the same URL gives the boolean after the warnings list. The promo string equals the id
        // of the film reel that reelFixtures builds only when the movie and poster URLs are both
        // http(s).
        return CreatorFilm(
            FIFTH_ELEMENT_ID,
            "mfah_cinema",
            FIFTH_ELEMENT_TITLE,
            "MFAH Cinema",
            "Gaumont / Sony Pictures",
            "In the twenty-third century, Korben Dallas becomes part of a mission to stop a destructive force threatening Earth after meeting Leeloo.",
            FIFTH_ELEMENT_POSTER_URL,
            optionalMedia(FIFTH_ELEMENT_BANNER_URL),
            optionalMedia(FIFTH_ELEMENT_TRAILER_URL),
            FIFTH_ELEMENT_MOVIE_URL,
            "2h 5m",
            "Sci-Fi / Action / Adventure",
            "PG-13",
            listOf(
                "violence",
                "strong_language",
                "sexual_content"
            ),
            false,
            isConfiguredMediaUrl(FIFTH_ELEMENT_MOVIE_URL),
            status,
            null,
            true,
            "fixture_fifth_element_promo",
            false,
            0L
        )
    }

    /**
     * Builds the Uncle P film the same way as fifthElementFilm, with its own constants.
     */
    private fun unclePFilm(): CreatorFilm {
        // Fixed status, independent of the media URLs.
        val status = MfahModerationStatus.APPROVED

        // Positional arguments in the same order as the other films. The drawable banner becomes
        // null through optionalMedia. The promo string matches the Uncle P reel id, and that reel
        // exists only when its URL conditions hold.
        return CreatorFilm(
            UNCLE_P_ID,
            "mfah_cinema",
            UNCLE_P_TITLE,
            "MFAH Cinema",
            "Shout! Factory",
            "P. Miller becomes guardian of his sister's three children and must balance his career with becoming the father figure they need.",
            UNCLE_P_POSTER_URL,
            optionalMedia(UNCLE_P_BANNER_URL),
            optionalMedia(UNCLE_P_TRAILER_URL),
            UNCLE_P_MOVIE_URL,
            "1h 28m",
            "Comedy / Kids & Family",
            "PG",
            listOf(
                "strong_language",
                "drugs_alcohol",
                "mature_themes"
            ),
            false,
            isConfiguredMediaUrl(UNCLE_P_MOVIE_URL),
            status,
            null,
            true,
            "fixture_uncle_p_promo",
            false,
            0L
        )
    }

    /**
     * Builds the third film from the WORST_HAPPEN constants.
     */
    private fun worstHappenFilm(): CreatorFilm {
        // Fixed status, independent of the media URLs.
        val status = MfahModerationStatus.APPROVED

        // Two differences from the other films: the banner is passed without optionalMedia, so its
        // drawable URI is kept, and the promo slot is null. reelFixtures has no branch for this
        // film.
        return CreatorFilm(
            WORST_HAPPEN_ID,
            "mfah_cinema",
            WORST_HAPPEN_TITLE,
            "MFAH Cinema",
            "MGM",
            "Professional thief Kevin Caffery targets businessman Max Fairbanks, but the robbery turns personal when Max takes Kevin's lucky ring. Kevin becomes determined to get it back, setting off an escalating comedy of tricks, revenge and one-upmanship.",
            WORST_HAPPEN_POSTER_URL,
            WORST_HAPPEN_BANNER_URL,
            optionalMedia(WORST_HAPPEN_TRAILER_URL),
            WORST_HAPPEN_MOVIE_URL,
            "1h 34m",
            "Comedy / Crime",
            "PG-13",
            listOf(
                "strong_language",
                "violence",
                "sexual_content",
                "mature_themes"
            ),
            false,
            isConfiguredMediaUrl(WORST_HAPPEN_MOVIE_URL),
            status,
            null,
            true,
            null,
            false,
            0L
        )
    }

    /**
     * A getter, not a stored list: each read builds three new films in this order.
     */
    val filmFixtures: List<CreatorFilm>
        get() = listOf(
            fifthElementFilm(),
            unclePFilm(),
            worstHappenFilm()
        )

    /**
     * Each read builds a new list. The two sitcom reels are always included, then one reel per
     * film whose movie and poster URLs both pass isConfiguredMediaUrl, giving between two and four
     * reels.
     */
    val reelFixtures: List<Reel>
        get() {
            // Reels are appended in a fixed order: Beverly, Cosby, then the films that pass their
            // checks.
            val reels = mutableListOf<Reel>()

            // Hashtags carry their leading # and are passed through unchanged as the reel's
            // hashtags.
            val beverlyTags = listOf(
                "#BeverlyHillbillies",
                "#ClassicTV",
                "#MFAHCreatorNetwork"
            )
            // Reel status is set here, not derived from the series or its episodes.
            val beverlyStatus = MfahModerationStatus.APPROVED

            // The preview plays the season 1 episode 1 video. The counters are fixed sample
            // numbers, while every other reel starts at zero. The id must stay equal to the
            // Beverly series previewCode.
            reels.add(
                Reel(
                    previewCode = "fixture_beverly_promo",
                    previewUrl = BEVERLY_EPISODE_ONE_VIDEO,
                    thumbnailUrl = BEVERLY_SERIES_POSTER,
                    caption = "The Beverly Hillbillies · 9 Seasons · MFAH Classic Television.",
                    tags = beverlyTags,
                    ownerUid = CLASSIC_TV_OWNER,
                    ownerName = CLASSIC_TV_NAME,
                    artistName = "The Beverly Hillbillies",
                    contributorName = CLASSIC_TV_NAME,
                    posterUrl = BEVERLY_SERIES_POSTER,
                    audioSource = "ORIGINAL_AUDIO",
                    isV2 = true,
                    likes = 1250L,
                    comments = 42L,
                    shares = 89L,
                    bookmarks = 120L,
                    views = 5000L,
                    seriesType = "SITCOM",
                    seriesId = BEVERLY_SERIES_ID.toString(),
                    rosterCall = "WATCH SERIES",
                    rating = "TV-PG",
                    showRosterButton = true,
                    moderationIsFixture = true,
                    moderationStatus = beverlyStatus
                )
            )

            // Cosby hashtags, passed through unchanged.
            val cosbyTags = listOf(
                "#ClassicTV",
                "#Sitcom",
                "#MFAHCreatorNetwork"
            )
            // Fixed status, set independently of the Cosby series.
            val cosbyStatus = MfahModerationStatus.APPROVED

            // The preview plays the first season 7 file. The id matches the Cosby series
            // previewCode, and seriesId carries 870 as text.
            reels.add(
                Reel(
                    previewCode = "fixture_cosby_s7_promo",
                    previewUrl = COSBY_S7_E1_ARCHIVE_VIDEO,
                    thumbnailUrl = COSBY_SERIES_POSTER,
                    caption = "The Cosby Show · 8 Seasons · MFAH Classic Television.",
                    tags = cosbyTags,
                    ownerUid = CLASSIC_TV_OWNER,
                    ownerName = CLASSIC_TV_NAME,
                    artistName = "The Cosby Show",
                    contributorName = CLASSIC_TV_NAME,
                    posterUrl = COSBY_SERIES_POSTER,
                    audioSource = "ORIGINAL_AUDIO",
                    isV2 = true,
                    likes = 0L,
                    comments = 0L,
                    shares = 0L,
                    bookmarks = 0L,
                    views = 0L,
                    seriesType = "SITCOM",
                    seriesId = COSBY_SERIES_ID.toString(),
                    rosterCall = "WATCH SERIES",
                    rating = "TV-PG",
                    showRosterButton = true,
                    moderationIsFixture = true,
                    moderationStatus = cosbyStatus
                )
            )

            // Both checks must pass: the movie URL and the poster URL must each be http(s). The
            // poster constant is a packaged-drawable URI, so this branch is skipped until both
            // constants change, and until then the film's promo id has no matching reel.
            if (
                isConfiguredMediaUrl(FIFTH_ELEMENT_MOVIE_URL) &&
                isConfiguredMediaUrl(FIFTH_ELEMENT_POSTER_URL)
            ) {
                // Film reel hashtags, passed through unchanged.
                val fifthElementTags = listOf(
                    "#TheFifthElement",
                    "#MFAHCinema",
                    "#SciFi",
                    "#Movies"
                )
                // Fixed status for the film reel.
                val fifthElementStatus = MfahModerationStatus.APPROVED

                // The full movie URL serves as the preview. seriesType FILM and the film id as
                // text tie the reel to the film.
                reels.add(
                    Reel(
                        previewCode = "fixture_fifth_element_promo",
                        previewUrl = FIFTH_ELEMENT_MOVIE_URL,
                        thumbnailUrl = FIFTH_ELEMENT_POSTER_URL,
                        caption = "The Fifth Element · MFAH Cinema.",
                        tags = fifthElementTags,
                        ownerUid = MFAH_CINEMA_OWNER,
                        ownerName = MFAH_CINEMA_NAME,
                        artistName = FIFTH_ELEMENT_TITLE,
                        contributorName = MFAH_CINEMA_NAME,
                        posterUrl = FIFTH_ELEMENT_POSTER_URL,
                        audioSource = "ORIGINAL_AUDIO",
                        isV2 = true,
                        likes = 0L,
                        comments = 0L,
                        shares = 0L,
                        bookmarks = 0L,
                        views = 0L,
                        seriesType = "FILM",
                        seriesId = FIFTH_ELEMENT_ID.toString(),
                        rosterCall = "WATCH MOVIE",
                        rating = "PG-13",
                        showRosterButton = true,
                        moderationIsFixture = true,
                        moderationStatus = fifthElementStatus
                    )
                )
            }

            // Same two-part gate as the previous film: the movie and poster URLs must both be
            // http(s).
            if (
                isConfiguredMediaUrl(UNCLE_P_MOVIE_URL) &&
                isConfiguredMediaUrl(UNCLE_P_POSTER_URL)
            ) {
                // Film reel hashtags, passed through unchanged.
                val uncleTags = listOf(
                    "#UncleP",
                    "#MFAHCinema",
                    "#Comedy",
                    "#FamilyMovies"
                )
                // Fixed status for the film reel.
                val uncleStatus = MfahModerationStatus.APPROVED

                // The movie URL is the preview. The id matches the promo string given to
                // unclePFilm, and the rating is PG.
                reels.add(
                    Reel(
                        previewCode = "fixture_uncle_p_promo",
                        previewUrl = UNCLE_P_MOVIE_URL,
                        thumbnailUrl = UNCLE_P_POSTER_URL,
                        caption = "Uncle P · MFAH Cinema.",
                        tags = uncleTags,
                        ownerUid = MFAH_CINEMA_OWNER,
                        ownerName = MFAH_CINEMA_NAME,
                        artistName = UNCLE_P_TITLE,
                        contributorName = MFAH_CINEMA_NAME,
                        posterUrl = UNCLE_P_POSTER_URL,
                        audioSource = "ORIGINAL_AUDIO",
                        isV2 = true,
                        likes = 0L,
                        comments = 0L,
                        shares = 0L,
                        bookmarks = 0L,
                        views = 0L,
                        seriesType = "FILM",
                        seriesId = UNCLE_P_ID.toString(),
                        rosterCall = "WATCH MOVIE",
                        rating = "PG",
                        showRosterButton = true,
                        moderationIsFixture = true,
                        moderationStatus = uncleStatus
                    )
                )
            }

            // Built as a mutable list but returned as List, so each caller receives a fresh list
            // through a read-only type.
            return reels
        }

    fun getSitcomFixtures() = sitcomFixtures

    /**
     * The list order is the order callers receive the series in. The Beverly Hillbillies comes from
     * this file's builder, every other entry from its own object in the fixtures package.
     */
    @get:JvmName("sitcomFixtureList")
    val sitcomFixtures: List<CreatorSeries>
        get() = listOf(
            beverlyHillbilliesSeries(),
            CosbyFixtures.cosbyShowSeries(),
            SanfordFixtures.sanfordAndSonSeries(),
            GoodTimesFixtures.goodTimesSeries(),
            AllInTheFamilyFixtures.series(),
            FatAlbertFixtures.fatAlbertSeries(),
            DifferentWorldFixtures.series(),
            GoldenGirlFixtures.series(),
            ArchieBunkersPlaceFixtures.series(),
            BlackishFixtures.series()
        )
}
