/*
 * Copies three views from a view tree into MainActivity's fields and clears them again on unbind.
 * The one-argument constructor searches the activity's whole window; the two-argument one searches
 * any given root view.
 */
package it.toscana.cfr;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup throws if the id is absent from the source tree or the view has another type, so
   * the layout must keep all three ids.
   */
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target._no_signal = Utils.findRequiredViewAsType(source, R.id.no_signal_view, "field '_no_signal'", RelativeLayout.class);
    target._webview = Utils.findRequiredViewAsType(source, R.id.mWebview, "field '_webview'", WebView.class);
    target._refresh_layout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field '_refresh_layout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // Nulling target before the fields makes a second unbind call throw instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._no_signal = null;
    target._webview = null;
    target._refresh_layout = null;
  }
}
