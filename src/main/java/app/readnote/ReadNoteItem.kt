/*
 * Defines a closed set of item kinds for a read-note screen. Each kind carries the titles, styled
 * text, URLs or tags it shows. Because the interface is sealed, a when over ReadNoteItem can cover
 * every kind without an else branch.
 */
package app.readnote

import android.text.SpannableString
import io.realm.RealmList
import me.optimize.data.model.Tag

sealed interface ReadNoteItem {
    data class HeaderSection(val thumbnailUrl: String) : ReadNoteItem
    data class TitleSection(val title: String, val subtitle: String, val author: String, val introQuote: String) : ReadNoteItem
    data class IntroBlurbSection(val blurb: SpannableString) : ReadNoteItem
    data class SidebarSection(val quote: SpannableString, val author: String) : ReadNoteItem
    /**
     * Has no fields and is not a data class, so equality is by identity: two separate instances
     * are never equal.
     */
    class BigIdeasTitleSection : ReadNoteItem
    data class BigIdeaListItemSection(val title: String, val subtitle: String) : ReadNoteItem

    data class BigIdeaSection(val title: String, val quote: SpannableString, val content: SpannableString) : ReadNoteItem
    class AuthorSection : ReadNoteItem
    data class FooterSection(val connectText: String, val connectUrl: String, val getUrl: String, val tags: RealmList<Tag>) : ReadNoteItem
    data class AuthorItemSection(
        val avatarUrl: String,
        val name: String,
        val bio: String,
        val profileUrl: String,
        val title: String,
        val connectText: String,
    ) : ReadNoteItem
    class BackToTopSection : ReadNoteItem
}
