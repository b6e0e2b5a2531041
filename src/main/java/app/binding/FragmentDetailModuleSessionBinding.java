/*
 * Gives typed access to the views of the fragment_detail_module_session layout, whose top view is
 * a NestedScrollView. inflate builds the view tree from the layout and hands it to bind. bind
 * looks up each required child by resource ID in a fixed order and stops at the first one that is
 * absent, throwing a NullPointerException that names it. When every lookup succeeds, bind passes
 * the found views to the private constructor, which stores them in public final fields. The
 * instance holds no other state and never changes after construction.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import me.optimize.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private;
 * each field is set once and holds a view that bind actually found.
 */
public final class FragmentDetailModuleSessionBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which the ViewBinding interface requires; its type
   * is the layout's top view, so bind casts the given root to NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final FlexboxLayout assetButtons;

  @NonNull
  public final ImageButton completeButton;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final TextView errorTextView;

  @NonNull
  public final ImageButton favoriteButton;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final ProgressBar myListLoadingView;

  @NonNull
  public final ImageButton playVideoButton;

  @NonNull
  public final ImageButton qaPlayVideoButton;

  @NonNull
  public final ImageView qaThumbnailImageView;

  @NonNull
  public final TextView qaTitleTextView;

  @NonNull
  public final RecyclerView recyclerMasterClasses;

  @NonNull
  public final RecyclerView recyclerPhilosophersNotes;

  @NonNull
  public final RecyclerView recyclerPlusOnes;

  @NonNull
  public final LinearLayout relatedMasterClasses;

  @NonNull
  public final TextView relatedMasterClassesTitleTextView;

  @NonNull
  public final LinearLayout relatedPhilosophersNotes;

  @NonNull
  public final TextView relatedPhilosophersNotesTitleTextView;

  @NonNull
  public final LinearLayout relatedPlusOnes;

  @NonNull
  public final TextView relatedPlusOnesTitleTextView;

  @NonNull
  public final Button reloadButton;

  @NonNull
  public final ImageButton saveButton;

  @NonNull
  public final TextView subtitleTextView;

  @NonNull
  public final Button syncButton;

  @NonNull
  public final ImageView thumbnailImageView;

  @NonNull
  public final TextView titleTextView;

  /**
   * Takes every view bind found, in bind's lookup order. qaVideo is a parameter with no matching
   * field, but bind still looks it up, so the layout must contain it.
   */
  private FragmentDetailModuleSessionBinding(@NonNull NestedScrollView rootView,
      @NonNull FlexboxLayout assetButtons, @NonNull ImageButton completeButton,
      @NonNull TextView descriptionTextView, @NonNull TextView errorTextView,
      @NonNull ImageButton favoriteButton, @NonNull ProgressBar loadingView,
      @NonNull ProgressBar myListLoadingView, @NonNull ImageButton playVideoButton,
      @NonNull ImageButton qaPlayVideoButton, @NonNull ImageView qaThumbnailImageView,
      @NonNull TextView qaTitleTextView, @NonNull LinearLayout qaVideo,
      @NonNull RecyclerView recyclerMasterClasses,
      @NonNull RecyclerView recyclerPhilosophersNotes, @NonNull RecyclerView recyclerPlusOnes,
      @NonNull LinearLayout relatedMasterClasses,
      @NonNull TextView relatedMasterClassesTitleTextView,
      @NonNull LinearLayout relatedPhilosophersNotes,
      @NonNull TextView relatedPhilosophersNotesTitleTextView,
      @NonNull LinearLayout relatedPlusOnes, @NonNull TextView relatedPlusOnesTitleTextView,
      @NonNull Button reloadButton, @NonNull ImageButton saveButton,
      @NonNull TextView subtitleTextView, @NonNull Button syncButton,
      @NonNull ImageView thumbnailImageView, @NonNull TextView titleTextView) {
    // Plain assignments with no checks; the non-null guarantee comes from bind, which calls this
    // constructor only after every lookup has returned a view.
    this.rootView = rootView;
    this.assetButtons = assetButtons;
    this.completeButton = completeButton;
    this.descriptionTextView = descriptionTextView;
    this.errorTextView = errorTextView;
    this.favoriteButton = favoriteButton;
    this.loadingView = loadingView;
    this.myListLoadingView = myListLoadingView;
    this.playVideoButton = playVideoButton;
    this.qaPlayVideoButton = qaPlayVideoButton;
    this.qaThumbnailImageView = qaThumbnailImageView;
    this.qaTitleTextView = qaTitleTextView;
    this.recyclerMasterClasses = recyclerMasterClasses;
    this.recyclerPhilosophersNotes = recyclerPhilosophersNotes;
    this.recyclerPlusOnes = recyclerPlusOnes;
    this.relatedMasterClasses = relatedMasterClasses;
    this.relatedMasterClassesTitleTextView = relatedMasterClassesTitleTextView;
    this.relatedPhilosophersNotes = relatedPhilosophersNotes;
    this.relatedPhilosophersNotesTitleTextView = relatedPhilosophersNotesTitleTextView;
    this.relatedPlusOnes = relatedPlusOnes;
    this.relatedPlusOnesTitleTextView = relatedPlusOnesTitleTextView;
    this.reloadButton = reloadButton;
    this.saveButton = saveButton;
    this.subtitleTextView = subtitleTextView;
    this.syncButton = syncButton;
    this.thumbnailImageView = thumbnailImageView;
    this.titleTextView = titleTextView;
  }

  /**
   * Returns the same NestedScrollView that was passed to bind, which is the view a caller places
   * in the hierarchy.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout and binds it in one step; when attachToParent is true, parent must not be
   * null, because addView is called on it directly.
   */
  @NonNull
  public static FragmentDetailModuleSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attaching. Parent still supplies layout
    // parameters, and the call returns the layout's own root rather than parent, which bind needs
    // in order to find the children and cast the root.
    View root = inflater.inflate(R.layout.fragment_detail_module_session, parent, false);
    if (attachToParent) {
      // Adds the root as the last child of parent after inflation, so the binding's root is the
      // same view that is now in the hierarchy.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on a view tree that is already built, such as one inflated elsewhere. rootView must be a
   * NestedScrollView, or the cast at the end throws ClassCastException after all lookups have
   * passed.
   */
  @NonNull
  public static FragmentDetailModuleSessionBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it names the first required view
    // that was absent.
    int id;
    // A labeled block used as an early exit: each null lookup breaks out of it, skips the return
    // and reaches the throw below. Order matters only for the message: if both favoriteButton and
    // saveButton were absent, favoriteButton would be reported, since it is checked first.
    missingId: {
      id = R.id.assetButtons;
      // The generic lookup takes its target type from the variable, so a view of another class
      // under this ID fails here with ClassCastException rather than yielding null.
      FlexboxLayout assetButtons = ViewBindings.findChildViewById(rootView, id);
      if (assetButtons == null) {
        break missingId;
      }

      id = R.id.completeButton;
      ImageButton completeButton = ViewBindings.findChildViewById(rootView, id);
      if (completeButton == null) {
        break missingId;
      }

      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.errorTextView;
      TextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTextView == null) {
        break missingId;
      }

      id = R.id.favoriteButton;
      ImageButton favoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (favoriteButton == null) {
        break missingId;
      }

      // The only ID in this block spelled with an underscore, while the field it fills is
      // loadingView; keep both names in mind when editing the layout.
      id = R.id.loading_view;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.myListLoadingView;
      ProgressBar myListLoadingView = ViewBindings.findChildViewById(rootView, id);
      if (myListLoadingView == null) {
        break missingId;
      }

      id = R.id.playVideoButton;
      ImageButton playVideoButton = ViewBindings.findChildViewById(rootView, id);
      if (playVideoButton == null) {
        break missingId;
      }

      id = R.id.qaPlayVideoButton;
      ImageButton qaPlayVideoButton = ViewBindings.findChildViewById(rootView, id);
      if (qaPlayVideoButton == null) {
        break missingId;
      }

      id = R.id.qaThumbnailImageView;
      ImageView qaThumbnailImageView = ViewBindings.findChildViewById(rootView, id);
      if (qaThumbnailImageView == null) {
        break missingId;
      }

      id = R.id.qaTitleTextView;
      TextView qaTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (qaTitleTextView == null) {
        break missingId;
      }

      // qaVideo is checked like any other view, so a layout without it fails here, even though the
      // constructor keeps no field for it.
      id = R.id.qaVideo;
      LinearLayout qaVideo = ViewBindings.findChildViewById(rootView, id);
      if (qaVideo == null) {
        break missingId;
      }

      id = R.id.recyclerMasterClasses;
      RecyclerView recyclerMasterClasses = ViewBindings.findChildViewById(rootView, id);
      if (recyclerMasterClasses == null) {
        break missingId;
      }

      id = R.id.recyclerPhilosophersNotes;
      RecyclerView recyclerPhilosophersNotes = ViewBindings.findChildViewById(rootView, id);
      if (recyclerPhilosophersNotes == null) {
        break missingId;
      }

      id = R.id.recyclerPlusOnes;
      RecyclerView recyclerPlusOnes = ViewBindings.findChildViewById(rootView, id);
      if (recyclerPlusOnes == null) {
        break missingId;
      }

      id = R.id.relatedMasterClasses;
      LinearLayout relatedMasterClasses = ViewBindings.findChildViewById(rootView, id);
      if (relatedMasterClasses == null) {
        break missingId;
      }

      id = R.id.relatedMasterClassesTitleTextView;
      TextView relatedMasterClassesTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (relatedMasterClassesTitleTextView == null) {
        break missingId;
      }

      id = R.id.relatedPhilosophersNotes;
      LinearLayout relatedPhilosophersNotes = ViewBindings.findChildViewById(rootView, id);
      if (relatedPhilosophersNotes == null) {
        break missingId;
      }

      id = R.id.relatedPhilosophersNotesTitleTextView;
      TextView relatedPhilosophersNotesTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (relatedPhilosophersNotesTitleTextView == null) {
        break missingId;
      }

      id = R.id.relatedPlusOnes;
      LinearLayout relatedPlusOnes = ViewBindings.findChildViewById(rootView, id);
      if (relatedPlusOnes == null) {
        break missingId;
      }

      id = R.id.relatedPlusOnesTitleTextView;
      TextView relatedPlusOnesTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (relatedPlusOnesTitleTextView == null) {
        break missingId;
      }

      id = R.id.reloadButton;
      Button reloadButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadButton == null) {
        break missingId;
      }

      id = R.id.saveButton;
      ImageButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.subtitleTextView;
      TextView subtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleTextView == null) {
        break missingId;
      }

      id = R.id.syncButton;
      Button syncButton = ViewBindings.findChildViewById(rootView, id);
      if (syncButton == null) {
        break missingId;
      }

      id = R.id.thumbnailImageView;
      ImageView thumbnailImageView = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailImageView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // Reached only when all 27 lookups found a view. The views are passed by position, and many
      // share a type, so swapping two TextView arguments would compile but bind the wrong views.
      return new FragmentDetailModuleSessionBinding((NestedScrollView) rootView, assetButtons,
          completeButton, descriptionTextView, errorTextView, favoriteButton, loadingView,
          myListLoadingView, playVideoButton, qaPlayVideoButton, qaThumbnailImageView,
          qaTitleTextView, qaVideo, recyclerMasterClasses, recyclerPhilosophersNotes,
          recyclerPlusOnes, relatedMasterClasses, relatedMasterClassesTitleTextView,
          relatedPhilosophersNotes, relatedPhilosophersNotesTitleTextView, relatedPlusOnes,
          relatedPlusOnesTitleTextView, reloadButton, saveButton, subtitleTextView, syncButton,
          thumbnailImageView, titleTextView);
    }
    // getResourceName turns the numeric ID into its full resource name, in the form
    // package:type/entry, so the message shows the layout ID rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller gets either a fully populated binding or
    // no binding at all.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
