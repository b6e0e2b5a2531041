/*
 * Shows and toggles an item's membership in the Favorite, Complete and Save lists with three image
 * buttons. bind tints each button light gray when the post's flag is missing or not active, clears
 * the tint when the flag is active, then installs click listeners. From then on, the button's own
 * color filter is the state. A tap flips the tint at once and asks the view model to add or remove
 * the post id, without rereading the post. bind must run on every rebind of a recycled row, since
 * it replaces both the tint and the listener.
 */
package app.mylist

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import me.optimize.R
import me.optimize.data.model.MediaItem2

object MyListButtonBinder {
    fun bind(
        post: MediaItem2,
        context: Context,
        viewModel: MyListItemsViewModel,
        favoriteButton: ImageButton,
        completeButton: ImageButton,
        saveButton: ImageButton,
        progressBar: ProgressBar
    ) {
        // A null flag counts as not in the list.
        if (post.favorited?.isActive == true) {
            favoriteButton.colorFilter = null
        } else {
            favoriteButton.setColorFilter(ContextCompat.getColor(context, R.color.lightGray))
        }

        if (post.completed?.isActive == true) {
            completeButton.colorFilter = null
        } else {
            completeButton.setColorFilter(ContextCompat.getColor(context, R.color.lightGray))
        }

        if (post.savedForLater?.isActive == true) {
            saveButton.colorFilter = null
        } else {
            saveButton.setColorFilter(ContextCompat.getColor(context, R.color.lightGray))
        }

        // The listeners capture only the post's id, not the post object.
        bindButtons(post.id,context,viewModel, favoriteButton,completeButton,saveButton,progressBar)
    }

    private fun bindButtons(
        postId: String,
        context: Context,
        viewModel: MyListItemsViewModel,
        favoriteButton: ImageButton,
        completeButton: ImageButton,
        saveButton: ImageButton,
        progressBar: ProgressBar
    ) {
        // A button without a color filter marks an item that is in the list

        favoriteButton.setOnClickListener {
            // The tint changes before the view model call, so the button shows its new state even
            // before the change is stored.
            if (favoriteButton.colorFilter == null) {
                favoriteButton.setColorFilter(ContextCompat.getColor(context, R.color.lightGray))

                viewModel.removeFromList(MyListFilter.Favorite, postId)
            } else {
                favoriteButton.colorFilter = null

                viewModel.addToList(MyListFilter.Favorite, postId)
            }
        }

        // Same toggle for the Complete list.
        completeButton.setOnClickListener {
            if (completeButton.colorFilter == null) {
                completeButton.setColorFilter(ContextCompat.getColor(context, R.color.lightGray))

                viewModel.removeFromList(MyListFilter.Complete, postId)
            } else {
                completeButton.colorFilter = null

                viewModel.addToList(MyListFilter.Complete, postId)
            }
        }

        // Same toggle for the Save list.
        saveButton.setOnClickListener {
            if (saveButton.colorFilter == null) {
                saveButton.setColorFilter(ContextCompat.getColor(context, R.color.lightGray))

                viewModel.removeFromList(MyListFilter.Save, postId)
            } else {
                saveButton.colorFilter = null

                viewModel.addToList(MyListFilter.Save, postId)
            }
        }
    }
}
