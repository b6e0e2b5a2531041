/*
 * Fills an ArticleViewHolder row for each kind of feed item and wires its clicks to open post, tag
 * or web-browser screens. bindPost dispatches on the item's runtime type to one bind function per
 * model. Each bind function starts with resetTags, and every one except bindNote also calls
 * hideAuthor. Download state is shown through syncButton and syncProgress: updateDownloadIcon sets
 * it while a row is bound, and bindDownloadProgress and bindDownloadItem refresh the info text as
 * progress changes. Thumbnails load through Picasso and are sized in dp by setImageSize.
 */
package app.feed2

import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.tracking.Clock
import app.ui.util.TypefaceMetricSpan
import com.squareup.picasso.Picasso
import io.realm.RealmModel
import io.realm.RealmObject
import java.text.SimpleDateFormat
import java.util.Locale
import me.optimize.R
import me.optimize.data.model.Announcement
import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.Interview
import me.optimize.data.model.MasterClass
import me.optimize.data.model.MediaItem2
import me.optimize.data.model.MediaPost
import me.optimize.data.model.Note
import me.optimize.data.model.PlusOne
import me.optimize.data.model.Tag
import me.optimize.features.tags.TagActivity
import me.optimize.post.PostActivity
import me.optimize.ui.activities.WebBrowserActivity
import viewholders.ArticleViewHolder

object PostViewBinder {

    /**
     * A URL that is empty or only whitespace opens nothing, so an announcement without a related
     * link does nothing on click. The title goes along as a second extra.
     */
    private fun openWebBrowser(urlString: String, title: String, context: Context) {
        if (urlString.isBlank()) {
            return
        }

        val intent = Intent(context, WebBrowserActivity::class.java)
        intent.putExtra("url", urlString)
        intent.putExtra("title", title)
        context.startActivity(intent)
    }

    /**
     * Only an empty string skips the request, and the view then keeps whatever drawable it already
     * had. resize with centerCrop fills a 300 by 300 pixel target and crops the overflow;
     * onlyScaleDown leaves images smaller than that at their own size.
     */
    private fun loadThumbnail(imageView: ImageView, urlString: String) {
        if (urlString.isEmpty()) {
            return
        }

        Picasso.get().load(urlString).resize(300, 300).centerCrop()
            .onlyScaleDown().into(imageView)
    }

    /**
     * Maps a progress value to whichever of syncButton and syncProgress is visible. -1 hides both.
     * 2 to 99 shows the bar at that value. Any other value, including 0, 1 and 100, shows the
     * status icon. For example, 45 sets the bar to 45 and, if the button was visible, swaps it for
     * the bar.
     */
    private fun updateDownloadIcon(viewHolder: ArticleViewHolder, progress: Int, status: DownloadStatus) {
        when (progress) {
            -1 -> {
                viewHolder.syncButton.setImageResource(status.icon)
                viewHolder.syncProgress.visibility = View.GONE
                viewHolder.syncButton.visibility = View.GONE
            }
            in 2..99 -> {
                viewHolder.syncProgress.progress = progress
                // The swap runs only when the button is currently visible, so a row already
                // showing the bar just gets its new value.
                viewHolder.takeIf { it.syncButton.visibility == View.VISIBLE }?.let {
                    it.syncButton.visibility = View.GONE
                    it.syncProgress.visibility = View.VISIBLE
                }
            }
            else -> {
                viewHolder.syncButton.setImageResource(status.icon)
                viewHolder.takeIf { it.syncButton.visibility == View.GONE }?.let {
                    it.syncButton.visibility = View.VISIBLE
                    it.syncProgress.visibility = View.GONE
                }
            }
        }
    }

    private fun onAnnouncementClick(announcement: Announcement, context: Context, view: View) {
        openWebBrowser(announcement.relatedURLString, announcement.title, context)
    }

    fun bindLoading(viewHolder: ArticleViewHolder, context: Context) {
        viewHolder.resetTags()
        viewHolder.hideAuthor()
        viewHolder.title.text = context.getString(R.string.loading)
        viewHolder.subtitle.visibility = View.GONE
        viewHolder.thumbnail.visibility = View.GONE
    }

    /**
     * Objects that are not MediaItem2 are ignored. At 100 only the formatted size is shown; any
     * other progress fills file_size_and_progress with both the size and the percentage.
     */
    fun bindDownloadItem(realmObject: RealmModel, viewHolder: ArticleViewHolder, context: Context) {
        val download = realmObject as? MediaItem2 ?: return
        val progress = download.downloadProgress
        val fileSize = Clock.formatFileSize(download.fileSize)
        if (progress == 100) {
            viewHolder.info.text = String.format(context.getString(R.string.file_size), fileSize)
        } else {
            viewHolder.info.text = String.format(context.getString(R.string.file_size_and_progress), fileSize, progress)
        }
        viewHolder.info.visibility = View.VISIBLE
    }

    /**
     * Refreshes a row that is already bound. Unlike updateDownloadIcon, every value other than 100
     * shows the bar, including -1, 0 and 1. At 100 the Completed icon is shown whatever the item's
     * own downloadStatus is.
     */
    fun bindDownloadProgress(viewHolder: ArticleViewHolder, context: Context, progress: Int, fileSize: Long) {
        val size = Clock.formatFileSize(fileSize)
        when (progress) {
            100 -> {
                viewHolder.info.text = String.format(context.getString(R.string.file_size), size)
                val status = DownloadStatus.Completed
                viewHolder.syncButton.setImageResource(status.icon)
                viewHolder.takeIf { it.syncButton.visibility == View.GONE }?.let {
                    it.syncButton.visibility = View.VISIBLE
                    it.syncProgress.visibility = View.GONE
                }
            }
            else -> {
                viewHolder.info.text = String.format(context.getString(R.string.file_size_and_progress),
                        size, progress)
                viewHolder.takeIf { it.syncButton.visibility == View.VISIBLE }?.let {
                    it.syncButton.visibility = View.GONE
                    it.syncProgress.visibility = View.VISIBLE
                }
                viewHolder.syncProgress.progress = progress
            }
        }
        viewHolder.info.visibility = View.VISIBLE
    }

    /**
     * Announcements show neither a thumbnail nor a sync button. The placeholder set on the hidden
     * thumbnail replaces any image a previous bind left on this row, and title and subtitle may
     * wrap to several lines.
     */
    fun bindAnnouncement(announcement: Announcement, viewHolder: ArticleViewHolder, context: Context) {
        viewHolder.resetTags()
        viewHolder.hideAuthor()

        viewHolder.syncButton.visibility = View.GONE
        viewHolder.title.text = announcement.title
        viewHolder.title.setSingleLine(false)
        viewHolder.subtitle.text = announcement.subtitle
        viewHolder.subtitle.setSingleLine(false)
        viewHolder.thumbnail.visibility = View.GONE
        viewHolder.thumbnail.setImageDrawable(ContextCompat.getDrawable(
                context, R.drawable.ic_image_placeholder))

        // Setting the listener on every bind replaces the one that an earlier item installed on
        // this row.
        viewHolder.itemView.setOnClickListener { onAnnouncementClick(announcement, context, it) }
    }

    /**
     * Types not listed leave the holder untouched. The first matching branch wins, and excludedTag
     * reaches only bindNote.
     */
    fun bindPost(post: Any, viewHolder: ArticleViewHolder, context: Context, excludedTag: String? = null) {
        when (post) {
            is PlusOne -> bindPlusOne(post, viewHolder, context)
            is Note -> bindNote(post, viewHolder, context, excludedTag)
            is Interview -> bindInterview(post, viewHolder, context)
            is MasterClass -> bindMasterClass(post, viewHolder, context)
            is MediaPost -> bindModuleSession(post, viewHolder, context)
            is Announcement -> bindAnnouncement(post, viewHolder, context)
        }
    }

    fun bindInterview(interview: Interview, viewHolder: ArticleViewHolder, context: Context) {
        viewHolder.resetTags()
        viewHolder.hideAuthor()
        viewHolder.header.text = context.getString(R.string.interview)
        viewHolder.title.text = interview.title
        viewHolder.description.text = interview.description
        viewHolder.description.maxLines = 3
        viewHolder.subtitle.visibility = View.GONE

        if (interview.interviewee.isEmpty().not()) {
            viewHolder.interviewee.visibility = View.VISIBLE
            viewHolder.interviewee.text = context.getString(R.string.interviewee_name, interview.interviewee)
        }

        // The sync controls change only for items whose canSync is true.
        if (interview.canSync) {
            updateDownloadIcon(viewHolder, interview.downloadProgress, interview.downloadStatus)
        }

        viewHolder.itemView.setOnClickListener { onInterviewClick(interview, context, it) }
        viewHolder.thumbnail.visibility = View.VISIBLE
        loadThumbnail(viewHolder.thumbnail, interview.thumbnailURL)
        // Sizes are in dp: a 100 by 58 landscape box here, which setImageSize converts to pixels.
        setImageSize(viewHolder.thumbnail, 100.0f, 58.0f, context)
    }

    fun bindMasterClass(masterClass: MasterClass, viewHolder: ArticleViewHolder, context: Context) {
        viewHolder.resetTags()
        viewHolder.hideAuthor()

        loadThumbnail(viewHolder.thumbnail, masterClass.thumbnailURL)

        viewHolder.header.text = context.getString(R.string.master_class)
        viewHolder.title.text = masterClass.title
        viewHolder.subtitle.text = masterClass.tagLine
        viewHolder.subtitle.maxLines = 3
        viewHolder.description.text = masterClass.description
        viewHolder.description.maxLines = 3
        // An empty tagline hides the subtitle so that it takes up no space.
        if (masterClass.tagLine.isEmpty()) {
            viewHolder.subtitle.visibility = View.GONE
        } else {
            viewHolder.subtitle.visibility = View.VISIBLE
        }
        if (masterClass.canSync) {
            updateDownloadIcon(viewHolder, masterClass.downloadProgress, masterClass.downloadStatus)
        }
        viewHolder.itemView.setOnClickListener { onMasterClassClick(masterClass, context, it) }
        viewHolder.thumbnail.visibility = View.VISIBLE
        setImageSize(viewHolder.thumbnail, 100.0f, 65.0f, context)
    }

    fun bindModuleSession(moduleSession: MediaPost, viewHolder: ArticleViewHolder, context: Context) {
        viewHolder.resetTags()
        viewHolder.hideAuthor()
        viewHolder.header.text = moduleSession.type.title
        viewHolder.title.text = moduleSession.title
        if (moduleSession.isUpcoming || moduleSession.isComingSoon) {
            // A coming-soon session that is not upcoming keeps this placeholder: the else branch
            // below requests videoThumbnailURL only for sessions not coming soon.
            loadThumbnail(viewHolder.thumbnail, "https://cdn.example/wp-content/uploads/20191030051058/coming-soon.jpg")
        }
        // Upcoming sessions show a date and a start time in place of subtitle and description.
        // Both SimpleDateFormat instances use the device's default locale and time zone; h:mm a
        // gives a 12-hour time with a marker, such as 9:30 AM.
        if (moduleSession.isUpcoming) {
            val formatter = SimpleDateFormat("MMMM d, yyyy")
            viewHolder.subtitle.text = "Date: ${formatter.format(moduleSession.sessionDate)}"
            val timeFormatter = SimpleDateFormat("h:mm a")
            viewHolder.description.text = "Start Time: ${timeFormatter.format(moduleSession.sessionTime)} PST"
        } else {
            if (!moduleSession.isComingSoon) loadThumbnail(viewHolder.thumbnail, moduleSession.videoThumbnailURL)
            viewHolder.subtitle.text = moduleSession.subtitle
            viewHolder.subtitle.maxLines = 3
            viewHolder.description.text = moduleSession.description
            viewHolder.description.maxLines = 3
        }

        // As in the other binders, download state applies only when canSync is true, whether or
        // not the session is upcoming.
        if (moduleSession.canSync) {
            updateDownloadIcon(viewHolder, moduleSession.downloadProgress, moduleSession.downloadStatus)
        }

        viewHolder.itemView.setOnClickListener { onModuleSessionClick(moduleSession, context, it) }
        viewHolder.thumbnail.visibility = View.VISIBLE
        setImageSize(viewHolder.thumbnail, 100.0f, 65.0f, context)
    }

    /**
     * Only this binder shows the author and tags, which is why it skips hideAuthor.
     */
    fun bindNote(note: Note, viewHolder: ArticleViewHolder, context: Context, excludedTag: String?) {
        viewHolder.resetTags()
        viewHolder.header.text = context.getString(R.string.philosophers_note)
        viewHolder.title.text = note.title
        viewHolder.title.maxLines = 3
        viewHolder.description.text = note.subtitle
        viewHolder.description.maxLines = 3
        viewHolder.author.text = note.allAuthorsFormattedString
        viewHolder.subtitle.visibility = View.GONE

        if (note.canSync) {
            updateDownloadIcon(viewHolder, note.downloadProgress, note.downloadStatus)
        }

        viewHolder.thumbnail.visibility = View.VISIBLE
        loadThumbnail(viewHolder.thumbnail, note.thumbnailURLString)
        // Notes get a portrait thumbnail, 68 by 100 dp, unlike the landscape sizes used by the
        // other kinds.
        setImageSize(viewHolder.thumbnail, 68.0f, 100.0f, context)

        // An empty subtitle hides the description line entirely instead of leaving a blank gap.
        if (note.subtitle.isEmpty()) {
            viewHolder.description.visibility = View.GONE
        } else {
            viewHolder.description.visibility = View.VISIBLE
        }

        // Visible tags include all tags except the one the feed is filtered by,
        // which may be null.
        val visibleTags = note.tags.filter { it != excludedTag }
        // The click listeners below capture these names, so each chip opens the tag it displays. A
        // chip with no tag keeps null.
        var tag1: String? = null
        var tag2: String? = null

        // Example: with five visible tags, the first two fill the chips and tagOverflow gets the
        // tags_overflow plural for 3. With exactly two, both chips show and the overflow count is
        // not computed.
        when (visibleTags.size) {
            0 -> viewHolder.tagsContainer.visibility = View.GONE
            1 -> {
                viewHolder.tagsContainer.visibility = View.VISIBLE
                // INVISIBLE instead of GONE keeps the second chip's space in the layout.
                viewHolder.tagTwo.visibility = View.INVISIBLE
                tag1 = visibleTags[0]
                viewHolder.tagOne.text = tag1.uppercase(Locale.getDefault())
            }
            else -> {
                viewHolder.tagsContainer.visibility = View.VISIBLE

                tag1 = visibleTags[0]
                viewHolder.tagOne.text = tag1.uppercase(Locale.getDefault())

                tag2 = visibleTags[1]
                viewHolder.tagTwo.text = tag2.uppercase(Locale.getDefault())

                if (visibleTags.size > 2) {
                    viewHolder.tagOverflow.visibility = View.VISIBLE
                    val overflow = visibleTags.size - 2
                    viewHolder.tagOverflow.text = context.resources.getQuantityString(R.plurals.tags_overflow, overflow, overflow)
                }
            }
        }

        viewHolder.itemView.setOnClickListener { onNoteClick(note, context, it) }
        viewHolder.tagOne.setOnClickListener { onFirstTagClick(note, context, tag1, it) }
        viewHolder.tagTwo.setOnClickListener { onSecondTagClick(note, context, tag2, it) }
    }

    fun bindPlusOne(plusOne: PlusOne, viewHolder: ArticleViewHolder, context: Context) {
        viewHolder.resetTags()
        viewHolder.hideAuthor()

        // Builds a title such as "Focus #12", where only "#12" is grey and set in the regular
        // typeface. TextUtils.concat keeps those spans on the appended part.
        val grey = ContextCompat.getColor(context, R.color.mediumGray)
        val regularTypeface = ResourcesCompat.getFont(context, R.font.brandon_text_regular)

        val number = SpannableString("#" + plusOne.number)
        // Both spans cover the whole number string, from index 0 to its length, including the
        // leading "#".
        number.setSpan(ForegroundColorSpan(grey), 0, number.length, 0)
        number.setSpan(TypefaceMetricSpan(regularTypeface), 0, number.length, 0)
        val title = TextUtils.concat(plusOne.title, " ", number)

        viewHolder.title.text = title
        viewHolder.header.text = "+1"
        viewHolder.description.text = plusOne.subtitle
        viewHolder.title.maxLines = 3
        viewHolder.description.maxLines = 2
        viewHolder.subtitle.visibility = View.GONE

        if (plusOne.canSync) {
            updateDownloadIcon(viewHolder, plusOne.downloadProgress, plusOne.downloadStatus)
        }

        viewHolder.itemView.setOnClickListener { onPlusOneClick(plusOne, context, it) }
        viewHolder.thumbnail.visibility = View.VISIBLE
        loadThumbnail(viewHolder.thumbnail, plusOne.thumbnailURL)
        setImageSize(viewHolder.thumbnail, 100.0f, 58.0f, context)
    }

    /**
     * Converts dp to pixels with the screen density and truncates the result. For example, 58 dp
     * at a density of 2.625 gives 152.25, which is stored as 152. requestLayout applies the new
     * size.
     */
    private fun setImageSize(imageView: ImageView, width: Float, height: Float, context: Context) {
        imageView.layoutParams.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width, context.resources.displayMetrics).toInt()
        imageView.layoutParams.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, height, context.resources.displayMetrics).toInt()
        imageView.requestLayout()
    }

    private fun onInterviewClick(interview: Interview, context: Context, view: View) {
        openPost(interview, context)
    }

    private fun onMasterClassClick(masterClass: MasterClass, context: Context,
                                   view: View) {
        openPost(masterClass, context)
    }

    private fun onModuleSessionClick(moduleSession: MediaPost, context: Context,
                                     view: View) {
        openPost(moduleSession, context)
    }

    private fun onNoteClick(note: Note, context: Context, view: View) {
        openPost(note, context)
    }

    /**
     * Visible tags are plain names, so the click looks the Tag up by name in tagsBackingStore. If
     * no stored tag has that name, the click does nothing; if several share it, the first one
     * opens.
     */
    private fun onFirstTagClick(note: Note, context: Context, firstTagName: String?, view: View) {
        val tag = note.tagsBackingStore.firstOrNull { it.name == firstTagName } ?: return
        openTag(tag, context)
    }

    /**
     * Same lookup as onFirstTagClick, using the name captured for the second chip.
     */
    private fun onSecondTagClick(note: Note, context: Context, secondTagName: String?, view: View) {
        val tag = note.tagsBackingStore.firstOrNull { it.name == secondTagName } ?: return
        openTag(tag, context)
    }

    private fun onPlusOneClick(plusOne: PlusOne, context: Context, view: View) {
        openPost(plusOne, context)
    }

    /**
     * Every kind except Announcement opens through here as a MediaItem2, so the type's rawValue is
     * what tells the kinds apart in the extras.
     */
    fun openPost(post: MediaItem2, context: Context) {
        val intent = Intent(context, PostActivity::class.java)
        intent.putExtra("post_id", post.id)
        intent.putExtra("post_type", post.type.rawValue)
        context.startActivity(intent)
    }

    /**
     * Only the tag id is passed, not the name that the click handlers matched on.
     */
    fun openTag(tag: Tag, context: Context) {
        val intent = Intent(context, TagActivity::class.java)
        intent.putExtra("id", tag.id)
        context.startActivity(intent)
    }
}
