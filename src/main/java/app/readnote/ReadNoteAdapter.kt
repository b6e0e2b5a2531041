/*
 * Shows a note as a RecyclerView of typed sections and reports navigation taps as positions to
 * scroll to. Each ReadNoteItem subtype maps to a layout resource id, and that id serves as the
 * view type. getItemViewType picks the id, onCreateViewHolder inflates it and picks the matching
 * holder, and each holder's bind casts the item to its own type. In onBindViewHolder, contents
 * entries and the back-to-top button get click listeners. Their taps flow through one
 * PublishSubject, which callers reach through getClicks. The section list is fixed at construction
 * and never reassigned.
 */
package app.readnote

import android.content.Context
import android.graphics.Paint
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.squareup.picasso.Picasso
import app.feed2.PostViewBinder
import app.tracking.Clock
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import jp.wasabeef.picasso.transformations.CropCircleTransformation
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import me.TagViewFactory
import me.optimize.R
import me.optimize.data.model.Tag

/**
 * Positions captured at bind time stay valid because the adapter only reads the list it was given
 * and never notifies changes.
 */
class ReadNoteAdapter(
        private val sections: List<ReadNoteItem>,
        private val context: Context
) : RecyclerView.Adapter<ReadNoteAdapter.SectionViewHolder>() {

    /**
     * A PublishSubject delivers only to subscribers present at the moment of a tap, so taps made
     * before anyone subscribes through getClicks are dropped.
     */
    private val clicks: PublishSubject<Int> = PublishSubject.create()

    /**
     * Exposes the subject typed as Observable, so callers can subscribe but cannot emit.
     */
    fun getClicks(): Observable<Int> = clicks

    /**
     * This emits the adapter position of the big idea a contents entry names: the n-th entry
     * names the n-th big idea, whichever sidebar rows come before it.
     */
    private fun onItemClicked(position: Int, view: View) = clicks.onNext(bigIdeaPosition(position))

    /**
     * Counts the contents entries before entryPosition to get the entry's index n, then returns
     * the adapter index of the n-th BigIdeaSection. Example: for [Header, Title, BigIdeaListItem,
     * BigIdeaListItem, Sidebar, BigIdea, BigIdea], entryPosition 3 gives n = 1 and big idea
     * indices [5, 6], so the result is 6. The lookup expects at least as many big ideas as
     * entries; with fewer, indexing the filtered list throws.
     */
    private fun bigIdeaPosition(entryPosition: Int): Int {
        val entry = sections.take(entryPosition).count { it is ReadNoteItem.BigIdeaListItemSection }
        return sections.indices.filter { sections[it] is ReadNoteItem.BigIdeaSection }[entry]
    }

    /**
     * This emits 0, the first row.
     */
    private fun onBackToTopClicked(view: View) = clicks.onNext(0)

    /**
     * Listeners are attached on every bind because holders are recycled across items. Each lambda
     * captures the position being bound, which holds because the list never changes.
     */
    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        if (holder is BigIdeaListItemViewHolder) {
            holder.itemView.setOnClickListener { view -> onItemClicked(position, view) }
        }
        if (holder is BackToTopViewHolder) {
            holder.scrollToTopButton.setOnClickListener { view -> onBackToTopClicked(view) }
        }
        // Runs after the listeners are set; each holder casts the item to the type that chose its
        // layout.
        holder.bind(sections[position])
    }

    override fun getItemCount() = sections.size

    /**
     * Returns layout ids as view types. Each id here must have a matching branch in
     * onCreateViewHolder, or holder creation throws.
     */
    override fun getItemViewType(position: Int): Int {
        return when (sections[position]) {
            is ReadNoteItem.HeaderSection -> R.layout.view_read_note_header
            is ReadNoteItem.TitleSection -> R.layout.view_read_note_title_section
            is ReadNoteItem.IntroBlurbSection -> R.layout.view_read_note_intro_blurb
            is ReadNoteItem.SidebarSection -> R.layout.view_read_note_sidebar
            is ReadNoteItem.BigIdeasTitleSection -> R.layout.view_big_ideas_title
            is ReadNoteItem.BigIdeaListItemSection -> R.layout.big_idea_list_item
            is ReadNoteItem.BigIdeaSection -> R.layout.big_idea
            is ReadNoteItem.AuthorSection -> R.layout.view_read_note_author
            is ReadNoteItem.FooterSection -> R.layout.view_read_note_footer
            is ReadNoteItem.AuthorItemSection -> R.layout.author_item
            is ReadNoteItem.BackToTopSection -> R.layout.view_read_note_back_to_top
            else -> throw IllegalArgumentException("Unknown view type ${sections[position]}")
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val view = LayoutInflater.from(parent.context)
                .inflate(viewType, parent, false)

        return when (viewType) {
            R.layout.view_read_note_header -> HeaderViewHolder(view)
            R.layout.view_read_note_title_section -> TitleSectionViewHolder(view)
            R.layout.view_read_note_intro_blurb -> IntroBlurbViewHolder(view)
            R.layout.view_read_note_sidebar -> SidebarViewHolder(view)
            R.layout.view_big_ideas_title -> BigIdeasTitleViewHolder(view)
            R.layout.big_idea_list_item -> BigIdeaListItemViewHolder(view)
            R.layout.big_idea -> BigIdeaViewHolder(view)
            R.layout.view_read_note_author -> ReadNoteAuthorViewHolder(view)
            // Footer and author holders receive the adapter's context for their click actions and
            // for building tag views.
            R.layout.view_read_note_footer -> FooterViewHolder(view, context)
            R.layout.author_item -> AuthorItemViewHolder(view, context)
            R.layout.view_read_note_back_to_top -> BackToTopViewHolder(view)
            else -> throw IllegalArgumentException("Unknown view type $viewType")
        }
    }

    /**
     * Base for every holder. bind receives the item at the bound position and each subclass casts
     * it to its own section type, so a mismatched item raises ClassCastException.
     */
    abstract class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(readNote: ReadNoteItem)
    }

    class HeaderViewHolder(view: View) : SectionViewHolder(view) {
        private val thumbnail = itemView.findViewById<ImageView>(R.id.thumbnail)

        override fun bind(readNote: ReadNoteItem) {
            val header = readNote as ReadNoteItem.HeaderSection
            // Picasso's into cancels any earlier request for the same ImageView, so a recycled
            // holder does not end up with a previous item's thumbnail.
            Picasso.get()
                    .load(header.thumbnailUrl)
                    .transform(RoundedCornersTransformation(10, 3))
                    .into(thumbnail)
        }
    }

    class TitleSectionViewHolder(view: View) : SectionViewHolder(view) {
        private val title = itemView.findViewById<TextView>(R.id.title)
        private val subtitle = itemView.findViewById<TextView>(R.id.subtitle)
        private val author = itemView.findViewById<TextView>(R.id.author)
        private val introQuote = itemView.findViewById<TextView>(R.id.intro_quote)

        override fun bind(readNote: ReadNoteItem) {
            val section = readNote as ReadNoteItem.TitleSection
            title.text = section.title
            subtitle.text = section.subtitle
            author.text = section.author
            introQuote.text = section.introQuote
        }
    }

    class IntroBlurbViewHolder(view: View) : SectionViewHolder(view) {
        private val blurb = itemView.findViewById<TextView>(R.id.intro_blurb)

        override fun bind(readNote: ReadNoteItem) {
            val section = readNote as ReadNoteItem.IntroBlurbSection

            // SPANNABLE stores the blurb as a Spannable, so its spans are kept and can still be
            // changed after setting.
            blurb.setText(section.blurb, TextView.BufferType.SPANNABLE)
        }
    }

    class SidebarViewHolder(view: View) : SectionViewHolder(view) {
        private val quoteText = itemView.findViewById<TextView>(R.id.sidebar_quote_text_view)
        private val authorText = itemView.findViewById<TextView>(R.id.sidebar_author_text_view)

        override fun bind(readNote: ReadNoteItem) {
            val section = readNote as ReadNoteItem.SidebarSection

            // Stored as a Spannable like the intro blurb, keeping the quote's spans.
            quoteText.setText(section.quote, TextView.BufferType.SPANNABLE)
            authorText.text = section.author
        }
    }

    /**
     * Its layout needs no item data, so bind does nothing.
     */
    class BigIdeasTitleViewHolder(view: View) : SectionViewHolder(view) {
        override fun bind(readNote: ReadNoteItem) {
        }
    }

    class BigIdeaListItemViewHolder(view: View) : SectionViewHolder(view) {
        private val title = itemView.findViewById<TextView>(R.id.title)
        private val subtitle = itemView.findViewById<TextView>(R.id.subtitle)

        override fun bind(readNote: ReadNoteItem) {
            val section = readNote as ReadNoteItem.BigIdeaListItemSection
            title.text = section.title
            subtitle.text = section.subtitle

            // OR-ing the flag keeps the other paint flags and makes rebinding harmless, since
            // setting a bit that is already set changes nothing.
            title.paintFlags = title.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
    }

    class BigIdeaViewHolder(view: View) : SectionViewHolder(view) {
        private val title = itemView.findViewById<TextView>(R.id.title)
        private val quote = itemView.findViewById<TextView>(R.id.quote)
        private val content = itemView.findViewById<TextView>(R.id.content)

        override fun bind(readNote: ReadNoteItem) {
            val section = readNote as ReadNoteItem.BigIdeaSection
            title.text = section.title

            // Visibility is set in both branches because a recycled holder may still show or hide
            // the quote from its previous item.
            if (!section.quote.isBlank()) {
                quote.text = section.quote
                // LinkMovementMethod makes link spans in the text respond to taps.
                quote.movementMethod = LinkMovementMethod.getInstance()
                quote.visibility = View.VISIBLE
            } else {
                quote.visibility = View.GONE
            }

            content.text = section.content
            content.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    class ReadNoteAuthorViewHolder(view: View) : SectionViewHolder(view) {
        override fun bind(readNote: ReadNoteItem) {

        }
    }

    /**
     * Each bind replaces the click listeners so that they capture the footer section currently
     * bound.
     */
    class FooterViewHolder(view: View, val context: Context) : SectionViewHolder(view) {
        private val getButton = itemView.findViewById<Button>(R.id.get_button)
        private val connectButton = itemView.findViewById<Button>(R.id.connect_button)
        private val tagsContainer = itemView.findViewById<FlexboxLayout>(R.id.tags_container)

        /**
         * Passes the footer's connect url and this holder's context to Clock.track.
         */
        private fun onConnectClicked(footer: ReadNoteItem.FooterSection, view: View) =
                Clock.track(footer.connectUrl, context)

        private fun onGetClicked(footer: ReadNoteItem.FooterSection, view: View) =
                Clock.track(footer.getUrl, context)

        private fun onTagClicked(tag: Tag, view: View) =
                PostViewBinder.openTag(tag, context)

        override fun bind(readNote: ReadNoteItem) {
            val section = readNote as ReadNoteItem.FooterSection

            connectButton.text = section.connectText
            connectButton.setOnClickListener { view -> onConnectClicked(section, view) }

            // Only the listener is set; the get button keeps whatever label its layout gives it.
            getButton.setOnClickListener { view -> onGetClicked(section, view) }

            // Clearing first is needed because a recycled holder still holds its previous footer's
            // tag views; without it, tags would pile up on each bind.
            tagsContainer.removeAllViews()
            section.tags.forEach {
                val tagView = TagViewFactory.createTagView(it, context, context.resources)

                // Each tag view's listener opens the tag it was built from, captured as it.
                tagView.setOnClickListener { view -> onTagClicked(it, view) }
                tagsContainer.addView(tagView)
            }
        }
    }

    class AuthorItemViewHolder(view: View, val context: Context) : SectionViewHolder(view) {
        private val title = itemView.findViewById<TextView>(R.id.title)
        private val name = itemView.findViewById<TextView>(R.id.name)
        private val avatar = itemView.findViewById<ImageView>(R.id.avatar)
        private val bio = itemView.findViewById<TextView>(R.id.bio)
        private val connectButton = itemView.findViewById<Button>(R.id.connect_button)

        private fun onConnectClicked(section: ReadNoteItem.AuthorItemSection, view: View) =
                Clock.track(section.profileUrl, context)

        override fun bind(readNote: ReadNoteItem) {
            val section = readNote as ReadNoteItem.AuthorItemSection
            title.text = section.title
            connectButton.text = section.connectText

            // An empty url hides the avatar. The else branch restores visibility for recycled
            // holders that had hidden it.
            if (section.avatarUrl.isEmpty()) {
                avatar.visibility = View.GONE
            } else {
                avatar.visibility = View.VISIBLE
                Picasso.get()
                        .load(section.avatarUrl)
                        .transform(CropCircleTransformation())
                        .into(avatar)
            }

            name.text = section.name
            bio.text = section.bio

            connectButton.setOnClickListener { view -> onConnectClicked(section, view) }
        }
    }

    class BackToTopViewHolder(view: View) : SectionViewHolder(view) {
        /**
         * Public so that onBindViewHolder can attach the scroll-to-top listener; bind itself does
         * nothing.
         */
        val scrollToTopButton: ImageButton = itemView.findViewById(R.id.scroll_to_top_button)

        override fun bind(readNote: ReadNoteItem) {

        }
    }
}
