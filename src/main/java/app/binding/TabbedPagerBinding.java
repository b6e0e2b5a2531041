/*
 * Binds the tabbed_pager layout, whose root is itself the ViewPager. bind therefore only casts
 * that view and stores it twice, as root and as viewPager, with no child lookups and no
 * missing-view error.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import me.optimize.R;

/**
 * Typed handles for tabbed_pager (MyListFragment). The root is the pager itself, kept also as
 * viewPager.
 */
public final class TabbedPagerBinding implements ViewBinding {
  @NonNull
  private final ViewPager rootView;

  @NonNull
  public final ViewPager viewPager;

  private TabbedPagerBinding(@NonNull ViewPager rootView, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ViewPager getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and adds to parent only on request. parent must be non-null when
   * attachToParent is true.
   */
  @NonNull
  public static TabbedPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching. parent still supplies layout params, and addView
    // below attaches on request.
    View root = inflater.inflate(R.layout.tabbed_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is the only view kept; the cast fails if the layout root is not a ViewPager.
   */
  @NonNull
  public static TabbedPagerBinding bind(@NonNull View rootView) {
    ViewPager viewPager = (ViewPager) rootView;
    // Both fields get the same instance, so changes made through either are seen through the
    // other.
    return new TabbedPagerBinding(viewPager, viewPager);
  }
}
