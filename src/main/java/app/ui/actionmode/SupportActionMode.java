/*
 * An ActionMode that draws through an ActionBarContextView. The title, subtitle, custom view and
 * title-optional state are read from and written to that view. Its MenuBuilder routes item clicks
 * and menu mode changes to the supplied ActionMode.Callback. invalidate re-runs
 * onPrepareActionMode on the same menu, and finish calls onDestroyActionMode at most once per
 * instance.
 */
package app.ui.actionmode;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionBarContextView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;

public class SupportActionMode extends ActionMode implements MenuBuilder.Callback {
    private Context context;
    private ActionBarContextView actionBarView;
    private ActionMode.Callback callback;
    private boolean finished;
    private WeakReference<View> customViewRef;
    private MenuBuilder menu;
    private boolean titleOptional;

    public SupportActionMode(Context context, ActionBarContextView actionBarContextView, ActionMode.Callback actionModeCallback, boolean titleOptional) {
        this.context = context;
        this.actionBarView = actionBarContextView;
        this.callback = actionModeCallback;
        // The menu uses the view's context and shows items as actions when there is room;
        // registering this object as its callback sends selections back here.
        this.menu = new MenuBuilder(actionBarContextView.getContext()).setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.menu.setCallback(this);
        this.titleOptional = titleOptional;
    }

    @Override
    public void onMenuModeChange(MenuBuilder menuBuilder) {
        // The callback re-prepares the menu before the overflow is shown, so the overflow reflects
        // the new mode.
        this.invalidate();
        this.actionBarView.showOverflowMenu();
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        return this.callback.onActionItemClicked(this, menuItem);
    }

    @Override
    public void finish() {
        if (this.finished) {
            return;
        }
        // The flag is set before the callback is notified, so a finish call made from inside
        // onDestroyActionMode returns early.
        this.finished = true;
        this.actionBarView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        this.callback.onDestroyActionMode(this);
    }

    @Override
    public View getCustomView() {
        // The view is held weakly so the mode does not keep it alive; the result is null if no
        // view was set or it has been collected.
        return this.customViewRef != null ? this.customViewRef.get() : null;
    }

    @Override
    public Menu getMenu() {
        return this.menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater is made on each call, using the same view context as the menu.
        return new SupportMenuInflater(this.actionBarView.getContext());
    }

    @Override
    public CharSequence getSubtitle() {
        return this.actionBarView.getSubtitle();
    }

    @Override
    public CharSequence getTitle() {
        return this.actionBarView.getTitle();
    }

    @Override
    public void invalidate() {
        this.callback.onPrepareActionMode(this, this.menu);
    }

    @Override
    public boolean isTitleOptional() {
        return this.actionBarView.isTitleOptional();
    }

    @Override
    public void setCustomView(View view) {
        this.actionBarView.setCustomView(view);
        // Passing null also drops the stored reference.
        this.customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setSubtitle(int resId) {
        // The string resource is resolved with the constructor's context and then set like a plain
        // subtitle.
        this.setSubtitle(this.context.getString(resId));
    }

    @Override
    public void setSubtitle(CharSequence charSequence) {
        this.actionBarView.setSubtitle(charSequence);
    }

    @Override
    public void setTitle(int resId) {
        // The string resource is resolved with the constructor's context and then set like a plain
        // title.
        this.setTitle(this.context.getString(resId));
    }

    @Override
    public void setTitle(CharSequence charSequence) {
        this.actionBarView.setTitle(charSequence);
    }

    @Override
    public void setTitleOptionalHint(boolean optional) {
        // The hint is kept in the base class and also pushed to the view, which is what
        // isTitleOptional reads.
        super.setTitleOptionalHint(optional);
        this.actionBarView.setTitleOptional(optional);
    }
}
