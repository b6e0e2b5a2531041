package app.readnote

import android.text.SpannableString
import io.realm.v0_2
import me.optimize.data.model.Tag

/**
 * Sealed, so an exhaustive when over items must handle every case declared here.
 */
sealed interface ReadNoteItem {
    data class Header(val thumbnailUrl: String) : ReadNoteItem
    data class TitleSection(val title: String, val subtitle: String, val author: String, val quote: String) : ReadNoteItem
    data class IntroBlurb(val introBlurb: SpannableString) : ReadNoteItem
    data class Sidebar(val quote: SpannableString, val author: String) : ReadNoteItem
    /**
     * Plain class with no fields, like the other sections: equality is by identity, so two
     * separate instances never compare equal.
     */
    class BigIdeasTitleSection : ReadNoteItem
    data class BigIdeaSummaryItem(val title: String, val subtitle: String) : ReadNoteItem

    data class BigIdea(val title: String, val quote: SpannableString, val content: SpannableString) : ReadNoteItem
    class AuthorSection : ReadNoteItem
    data class Footer(val author: String, val connectUrl: String, val amazonUrl: String, val tags: v0_2<Tag>) : ReadNoteItem
    data class Author(
        val avatarUrl: String,
        val name: String,
        val bio: String,
        val connectUrl: String,
        val title: String,
        val connect: String,
    ) : ReadNoteItem
    class BackToTopSection : ReadNoteItem
}
