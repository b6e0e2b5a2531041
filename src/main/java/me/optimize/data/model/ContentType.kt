/*
 * Maps each kind of content to a title string resource and a drawable icon. It also converts
 * between constants and two outside string forms: rawValue with its inverse fromRawValue, and
 * asset icon names through fromAssetIcon. Both parsers return Unknown for any string they don't
 * match rather than failing.
 */
package me.optimize.data.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import me.optimize.R

enum class ContentType(@StringRes val titleRes: Int, @DrawableRes val icon: Int) {
    /**
     * Unknown takes the bonus title and connect icon, so unrecognised content still shows a label
     * and icon.
     */
    Unknown(R.string.bonus, R.drawable.ic_connect), Worksheet(
        R.string.worksheet,
        R.drawable.ic_worksheet
    ),
    Poster(R.string.poster, R.drawable.ic_poster), Affirmations(
        R.string.affirmations,
        R.drawable.ic_affirmations
    ),
    Meditation(R.string.meditation, R.drawable.ic_meditation), Mp3(
        R.string.mp3,
        R.drawable.ic_mp3
    ),
    /**
     * Read shares the worksheet icon with Worksheet and differs only in its title.
     */
    Watch(R.string.watch, R.drawable.ic_mini_audio_player_play), Read(
        R.string.read_note,
        R.drawable.ic_worksheet
    ),
    Transcript(R.string.transcript, R.drawable.ic_transcript), ModuleOverview(
        R.string.module_overview,
        R.drawable.ic_module_overview
    ),
    ReflectionWorksheet(R.string.reflection_worksheet, R.drawable.ic_reflection_worksheet),
    PracticeWorksheet(R.string.practice_worksheet, R.drawable.ic_practice_worksheet);

    /**
     * Raw values are lowercase, with hyphens between words. The when has no else, so adding a
     * constant won't compile until it gets a raw value here.
     */
    val rawValue: String
        get() {
            return when (this) {
                Unknown -> "unknown"
                Worksheet -> "worksheet"
                Poster -> "poster"
                Meditation -> "meditation"
                Affirmations -> "affirmations"
                Mp3 -> "mp3"
                Watch -> "watch"
                Read -> "read"
                ModuleOverview -> "module-overview"
                Transcript -> "transcript"
                ReflectionWorksheet -> "reflection-worksheet"
                PracticeWorksheet -> "practice-worksheet"
            }
        }

    companion object {
        /**
         * Matching is exact and case-sensitive: "module-overview" gives ModuleOverview, but
         * "Module-Overview" gives Unknown. "unknown" has no branch of its own and falls to the
         * else, so every constant still round-trips through rawValue.
         */
        fun fromRawValue(rawValue: String): ContentType {
            return if (rawValue == Worksheet.rawValue) {
                Worksheet
            } else if (rawValue == Poster.rawValue) {
                Poster
            } else if (rawValue == Meditation.rawValue) {
                Meditation
            } else if (rawValue == Affirmations.rawValue) {
                Affirmations
            } else if (rawValue == Mp3.rawValue) {
                Mp3
            } else if (rawValue == Watch.rawValue) {
                Watch
            } else if (rawValue == Read.rawValue) {
                Read
            } else if (rawValue == ModuleOverview.rawValue) {
                ModuleOverview
            } else if (rawValue == ReflectionWorksheet.rawValue) {
                ReflectionWorksheet
            } else if (rawValue == PracticeWorksheet.rawValue) {
                PracticeWorksheet
            } else if (rawValue == Transcript.rawValue) {
                Transcript
            } else {
                Unknown
            }
        }

        /**
         * Only seven constants can come from an icon name; Meditation, Affirmations, Watch and
         * Read never do. For example, "icon-file-pdf" gives Worksheet.
         */
        fun fromAssetIcon(assetIcon: String): ContentType {
            return when (assetIcon) {
                "icon-file-pdf" -> Worksheet
                "icon-file-poster" -> Poster
                "icon-file-mp3" -> Mp3
                "icon-module-overview" -> ModuleOverview
                "icon-reflection-worksheet" -> ReflectionWorksheet
                "icon-practice-worksheet" -> PracticeWorksheet
                "icon-transcript" -> Transcript
                else -> Unknown
            }
        }
    }
}
