/*
 * Binds the more-goodies screen: a ConstraintLayout of content buttons (listen, meditation,
 * affirmations, notes, poster, workbook and three bonus items) under a header text view. It offers
 * only bind, so the caller inflates the layout itself and passes the root in. bind checks
 * thirty-five children in a fixed order, covering the buttons plus the groups, barriers and spaces
 * that arrange them, and throws on the first absent one. The constructor receives all of them but
 * keeps only the buttons and the header as fields.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.optimize.R;

public final class MoreGoodiesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button affirmationsButton;

  /**
   * bonusContent1Button through bonusContent3Button are filled from the bonus_content_1 through
   * bonus_content_3 ids, in that order.
   */
  @NonNull
  public final Button bonusContent1Button;

  @NonNull
  public final Button bonusContent2Button;

  @NonNull
  public final Button bonusContent3Button;

  /**
   * Filled from a resource id whose name differs from this field's name. When tracing it, search
   * bind for the field name rather than the id.
   */
  @NonNull
  public final Button notesButton;

  @NonNull
  public final Button listenButton;

  @NonNull
  public final Button meditationButton;

  @NonNull
  public final TextView moreGoodiesTextView;

  @NonNull
  public final Button posterButton;

  @NonNull
  public final Button workbookButton;

  /**
   * Called only by bind, with every argument already non-null. The group, barrier and space
   * arguments are accepted but not stored, so the binding exposes only the ten views assigned
   * below.
   */
  private MoreGoodiesBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final Button affirmationsButton, @NonNull final Group affirmationsGroup,
      @NonNull final Barrier barrier, @NonNull final Barrier barrier0,
      @NonNull final Barrier barrier2, @NonNull final Button bonusContent1Button,
      @NonNull final Button bonusContent2Button, @NonNull final Button bonusContent3Button,
      @NonNull final Group bonusContentGroup1, @NonNull final Group bonusContentGroup2,
      @NonNull final Group bonusContentGroup3, @NonNull final Barrier bottomBarrier,
      @NonNull final Group notesGroup, @NonNull final Button notesButton,
      @NonNull final Button listenButton, @NonNull final Button meditationButton,
      @NonNull final Group meditationGroup, @NonNull final TextView moreGoodiesTextView,
      @NonNull final Group mp3Group, @NonNull final Button posterButton,
      @NonNull final Group posterGroup, @NonNull final Space space0, @NonNull final Space space1,
      @NonNull final Space space10, @NonNull final Space space11, @NonNull final Space space2,
      @NonNull final Space space3, @NonNull final Space space4, @NonNull final Space space5,
      @NonNull final Space space6, @NonNull final Space space7, @NonNull final Space space8,
      @NonNull final Space space9, @NonNull final Button workbookButton,
      @NonNull final Group workbookGroup) {
    this.rootView = rootView;
    this.affirmationsButton = affirmationsButton;
    this.bonusContent1Button = bonusContent1Button;
    this.bonusContent2Button = bonusContent2Button;
    this.bonusContent3Button = bonusContent3Button;
    this.notesButton = notesButton;
    this.listenButton = listenButton;
    this.meditationButton = meditationButton;
    this.moreGoodiesTextView = moreGoodiesTextView;
    this.posterButton = posterButton;
    this.workbookButton = workbookButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * view must be the inflated layout root itself, not a parent that contains it, and must be a
   * ConstraintLayout for the final cast to succeed.
   */
  @NonNull
  public static MoreGoodiesBinding bind(@NonNull final View view) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    // A failed lookup breaks out of this block with id left on the missing view's id. The
    // constructor call at the end runs only when all thirty-five lookups found a view.
    missingId: {
      id = R.id.affirmationsButton;
      final Button affirmationsButton = ViewBindings.findChildViewById(view, id);
      if (affirmationsButton == null) {
        break missingId;
      }

      // Groups are required too. A layout that drops the affirmations group fails here, even
      // though the affirmations button was already found.
      id = R.id.affirmations_group;
      final Group affirmationsGroup = ViewBindings.findChildViewById(view, id);
      if (affirmationsGroup == null) {
        break missingId;
      }

      // Barriers and spaces only shape the layout, yet each is a required child. Removing any of
      // them from the layout makes bind throw.
      id = R.id.barrier;
      final Barrier barrier = ViewBindings.findChildViewById(view, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.barrier0;
      final Barrier barrier0 = ViewBindings.findChildViewById(view, id);
      if (barrier0 == null) {
        break missingId;
      }

      id = R.id.barrier2;
      final Barrier barrier2 = ViewBindings.findChildViewById(view, id);
      if (barrier2 == null) {
        break missingId;
      }

      id = R.id.bonus_content_1;
      final Button bonusContent1Button = ViewBindings.findChildViewById(view, id);
      if (bonusContent1Button == null) {
        break missingId;
      }

      id = R.id.bonus_content_2;
      final Button bonusContent2Button = ViewBindings.findChildViewById(view, id);
      if (bonusContent2Button == null) {
        break missingId;
      }

      id = R.id.bonus_content_3;
      final Button bonusContent3Button = ViewBindings.findChildViewById(view, id);
      if (bonusContent3Button == null) {
        break missingId;
      }

      id = R.id.bonus_content_group_1;
      final Group bonusContentGroup1 = ViewBindings.findChildViewById(view, id);
      if (bonusContentGroup1 == null) {
        break missingId;
      }

      id = R.id.bonus_content_group_2;
      final Group bonusContentGroup2 = ViewBindings.findChildViewById(view, id);
      if (bonusContentGroup2 == null) {
        break missingId;
      }

      id = R.id.bonus_content_group_3;
      final Group bonusContentGroup3 = ViewBindings.findChildViewById(view, id);
      if (bonusContentGroup3 == null) {
        break missingId;
      }

      id = R.id.bottom_barrier;
      final Barrier bottomBarrier = ViewBindings.findChildViewById(view, id);
      if (bottomBarrier == null) {
        break missingId;
      }

      id = R.id.brians_group;
      final Group notesGroup = ViewBindings.findChildViewById(view, id);
      if (notesGroup == null) {
        break missingId;
      }

      id = R.id.briansNotesButton;
      final Button notesButton = ViewBindings.findChildViewById(view, id);
      if (notesButton == null) {
        break missingId;
      }

      id = R.id.listenButton;
      final Button listenButton = ViewBindings.findChildViewById(view, id);
      if (listenButton == null) {
        break missingId;
      }

      id = R.id.meditationButton;
      final Button meditationButton = ViewBindings.findChildViewById(view, id);
      if (meditationButton == null) {
        break missingId;
      }

      id = R.id.meditation_group;
      final Group meditationGroup = ViewBindings.findChildViewById(view, id);
      if (meditationGroup == null) {
        break missingId;
      }

      id = R.id.moreGoodiesTextView;
      final TextView moreGoodiesTextView = ViewBindings.findChildViewById(view, id);
      if (moreGoodiesTextView == null) {
        break missingId;
      }

      id = R.id.mp3_group;
      final Group mp3Group = ViewBindings.findChildViewById(view, id);
      if (mp3Group == null) {
        break missingId;
      }

      id = R.id.posterButton;
      final Button posterButton = ViewBindings.findChildViewById(view, id);
      if (posterButton == null) {
        break missingId;
      }

      id = R.id.poster_group;
      final Group posterGroup = ViewBindings.findChildViewById(view, id);
      if (posterGroup == null) {
        break missingId;
      }

      // Spaces are checked in resource-name string order, so space10 and space11 come right after
      // space1 and before space2. If space10 and space2 are both missing, the error names space10.
      id = R.id.space0;
      final Space space0 = ViewBindings.findChildViewById(view, id);
      if (space0 == null) {
        break missingId;
      }

      id = R.id.space1;
      final Space space1 = ViewBindings.findChildViewById(view, id);
      if (space1 == null) {
        break missingId;
      }

      id = R.id.space10;
      final Space space10 = ViewBindings.findChildViewById(view, id);
      if (space10 == null) {
        break missingId;
      }

      id = R.id.space11;
      final Space space11 = ViewBindings.findChildViewById(view, id);
      if (space11 == null) {
        break missingId;
      }

      id = R.id.space2;
      final Space space2 = ViewBindings.findChildViewById(view, id);
      if (space2 == null) {
        break missingId;
      }

      id = R.id.space3;
      final Space space3 = ViewBindings.findChildViewById(view, id);
      if (space3 == null) {
        break missingId;
      }

      id = R.id.space4;
      final Space space4 = ViewBindings.findChildViewById(view, id);
      if (space4 == null) {
        break missingId;
      }

      id = R.id.space5;
      final Space space5 = ViewBindings.findChildViewById(view, id);
      if (space5 == null) {
        break missingId;
      }

      id = R.id.space6;
      final Space space6 = ViewBindings.findChildViewById(view, id);
      if (space6 == null) {
        break missingId;
      }

      id = R.id.space7;
      final Space space7 = ViewBindings.findChildViewById(view, id);
      if (space7 == null) {
        break missingId;
      }

      id = R.id.space8;
      final Space space8 = ViewBindings.findChildViewById(view, id);
      if (space8 == null) {
        break missingId;
      }

      id = R.id.space9;
      final Space space9 = ViewBindings.findChildViewById(view, id);
      if (space9 == null) {
        break missingId;
      }

      id = R.id.workbookButton;
      final Button workbookButton = ViewBindings.findChildViewById(view, id);
      if (workbookButton == null) {
        break missingId;
      }

      id = R.id.workbook_group;
      final Group workbookGroup = ViewBindings.findChildViewById(view, id);
      if (workbookGroup == null) {
        break missingId;
      }

      // The cast to ConstraintLayout runs only after every lookup succeeds. A root of another type
      // fails here with ClassCastException.
      return new MoreGoodiesBinding((ConstraintLayout) view, affirmationsButton,
          affirmationsGroup, barrier, barrier0, barrier2, bonusContent1Button, bonusContent2Button,
          bonusContent3Button, bonusContentGroup1, bonusContentGroup2, bonusContentGroup3,
          bottomBarrier, notesGroup, notesButton, listenButton, meditationButton,
          meditationGroup, moreGoodiesTextView, mp3Group, posterButton, posterGroup, space0, space1,
          space10, space11, space2, space3, space4, space5, space6, space7, space8, space9,
          workbookButton, workbookGroup);
    }
    // id still holds the first missing view's id, and getResourceName renders it as
    // package:type/name. For example, the message names workbook_group if that is the only child
    // absent.
    final String missingId = view.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException, so a caller that wants to handle a missing
    // view must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
