/*
 * Ties the fragment_coach_program layout to typed view references. inflate builds the view tree
 * and always ends by calling bind, which checks each required child id. The resulting object
 * exposes the root FrameLayout, the expandable list and the progress bar. Because every lookup
 * happens in bind, a missing view surfaces as an exception at binding time rather than as a null
 * field later. bind also requires the placeholder title and placeholder view to be present.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import me.optimize.R;

public final class CoachProgramBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final ExpandableListView expandableListView;

  public final ProgressBar loadingView;

  private CoachProgramBinding(final FrameLayout rootView,
      final TextView emptyPlaceholderTitle,
      final RelativeLayout emptyPlaceholderView,
      final ExpandableListView expandableListView,
      final ProgressBar loadingView) {
    this.rootView = rootView;
    this.expandableListView = expandableListView;
    this.loadingView = loadingView;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToParent forced to false, then adds the root by hand when asked. The
   * returned binding therefore always wraps the inflated layout, never parent. With attachToParent
   * true, parent must be non-null or addView throws a NullPointerException.
   */
  public static CoachProgramBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_coach_program, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static CoachProgramBinding bind(View rootView) {
    int id;
    // Each step sets id before searching, so breaking out leaves id holding the first missing
    // view; the code after the block turns that id into a resource name.
    missingId: {
      id = R.id.emptyPlaceholderTitle;
      TextView emptyPlaceholderTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyPlaceholderTitle == null) {
        break missingId;
      }

      id = R.id.emptyPlaceholderView;
      RelativeLayout emptyPlaceholderView = ViewBindings.findChildViewById(rootView, id);
      if (emptyPlaceholderView == null) {
        break missingId;
      }

      id = R.id.expandableListView;
      ExpandableListView expandableListView = ViewBindings.findChildViewById(rootView, id);
      if (expandableListView == null) {
        break missingId;
      }

      id = R.id.loadingView;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type throws
      // ClassCastException here after all four lookups succeed.
      return new CoachProgramBinding((FrameLayout) rootView, emptyPlaceholderTitle,
          emptyPlaceholderView, expandableListView, loadingView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
