/*
 * Turns a Note into the ordered row list of the read screen: header and title rows, an optional
 * intro blurb and sidebar quote, a contents entry per big idea, then each big idea followed by its
 * sidebar quotes, and finally author, footer, per-author, fixed-author and back-to-top rows.
 * Display strings are resolved through the Context's resources as the list is built.
 */
package app.readnote

import android.content.Context
import me.optimize.R
import me.optimize.data.model.Author
import me.optimize.data.model.Note

class ReadNoteInteractor(val context: Context) {

  fun buildItems(note: Note): MutableList<ReadNoteItem> {
    val formattedAuthorsString = context.getString(R.string.by_author, note.allAuthorsFormattedString)
    val readNoteTitleAndAuthorSection = ReadNoteItem.TitleSection(note.title, note.subtitle, formattedAuthorsString, note.introQuote)
    val readNoteHeaderSection = ReadNoteItem.HeaderSection(note.thumbnailURLString)

    val readNoteHeader = mutableListOf(readNoteHeaderSection, readNoteTitleAndAuthorSection)

    // The blurb and intro quote rows appear only when their text is non-empty, so later rows shift
    // up when they are absent.
    if (note.introBlurb.isNotEmpty()) {
      readNoteHeader.add(ReadNoteItem.IntroBlurbSection(note.introBlurbSpannableString))
    }

    if (note.introSidebarQuote.isNotEmpty()) {
      readNoteHeader.add(ReadNoteItem.SidebarSection(note.introSidebarQuoteSpannable, formattedAuthorsString))
    }

    readNoteHeader.add(ReadNoteItem.BigIdeasTitleSection())

    val bigIdeasTableOfContents = note.bigIdeas.map {
      ReadNoteItem.BigIdeaListItemSection(it.shortTitle, it.subtitle)
    }

    readNoteHeader.addAll(bigIdeasTableOfContents)

    val bigIdeasAndSidebarQuotes = note.bigIdeas.map {
      val bigIdeaItem = ReadNoteItem.BigIdeaSection(it.title, it.quoteSpannableString, it.contentSpannableString)

      val sidebarQuotes = it.sidebarQuotes.map { sidebarQuote ->
        // A quote without its own author is credited to the note's author
        val author = if (sidebarQuote.author.isNullOrBlank().not())
          sidebarQuote.author
        else
          note.authors.lastOrNull()?.fullName  ?: ""

        // The first branch is only taken for a non-null author, so this assertion holds.
        ReadNoteItem.SidebarSection(sidebarQuote.quoteSpannableString, author!!)
      }

      // Each idea is followed by its own quotes; e.g. idea A with one quote q and idea B with none
      // give A, q, B.
      listOf(bigIdeaItem) + sidebarQuotes.toList()
    }.flatten()

    val readNoteAuthor = ReadNoteItem.AuthorSection()

    val buyPrompt = context.getString(R.string.connect_with_author, note.primaryAuthor.firstName)

    val readNoteFooterSection = ReadNoteItem.FooterSection(buyPrompt,
        note.primaryAuthor.connectURL,
        note.amazonURL,
        note.tagsBackingStore)

    val authorsDetail = note.authors.map {
      ReadNoteItem.AuthorItemSection(it.avatarURL,
          it.fullName,
          it.bio,
          it.connectURL,
          context.getString(R.string.about_the_author, "\"${note.title}\""),
          context.getString(R.string.connect))
    }

    val authorDetail = Author.brian()
    val optimizeAuthorDetail = ReadNoteItem.AuthorItemSection(authorDetail.avatarURL,
        authorDetail.fullName,
        authorDetail.bio,
        authorDetail.connectURL,
        context.getString(R.string.this_note),
        context.getString(R.string.optimize_url))

    val backToTop = ReadNoteItem.BackToTopSection()

    return (readNoteHeader + bigIdeasAndSidebarQuotes + readNoteAuthor + readNoteFooterSection + authorsDetail +
        optimizeAuthorDetail + backToTop).toMutableList()
  }
}
