/*
 * Keeps each MenuItem property in a field, sets it through setters that return this so calls can
 * be chained, and hands it back from the matching getter. Resource ids for the title, icon and
 * action view are resolved through the context when they are set. The group id is 0 for every
 * item, show-as-action flags are not stored, and the expand and collapse calls change nothing and
 * report false.
 */
package com.gardetra.android.navigation;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * A plain menu item that only holds its state, for menus built by the app itself rather than by
 * the platform action bar (devices before API 11, see GardetraBaseActivity.setActionBarItemVisibility).
 * It has no sub-menu and no expandable action view.
 */
public class SimpleMenuItem implements MenuItem {

	/**
	 * Used only to resolve resource ids: title strings, icon drawables and action-view layouts.
	 */
	private final Context mContext;
	private final int mId;
	private final int mOrder;
	private CharSequence mTitle;
	/**
	 * Null until setTitleCondensed is called; getTitleCondensed then falls back to mTitle.
	 */
	private CharSequence mTitleCondensed;
	private Drawable mIcon;
	private Intent mIntent;
	private char mNumericShortcut;
	private char mAlphabeticShortcut;
	/**
	 * A new item starts visible and enabled, and is neither checkable nor checked.
	 */
	private boolean mCheckable = false;
	private boolean mChecked = false;
	private boolean mVisible = true;
	private boolean mEnabled = true;
	private View mActionView;
	private ActionProvider mActionProvider;
	private OnMenuItemClickListener mClickListener;

	public SimpleMenuItem(Context context, int id, int order, CharSequence title) {
		mContext = context;
		mId = id;
		mOrder = order;
		mTitle = title;
	}

	@Override
	public int getItemId() {
		return mId;
	}

	@Override
	public int getGroupId() {
		// No group id is kept, so every item reports group 0.
		return 0;
	}

	@Override
	public int getOrder() {
		return mOrder;
	}

	@Override
	public MenuItem setTitle(CharSequence title) {
		mTitle = title;
		return this;
	}

	@Override
	public MenuItem setTitle(int titleRes) {
		// The string is looked up once, here, and stored; later reads return the stored text, not
		// the resource.
		return setTitle(mContext.getString(titleRes));
	}

	@Override
	public CharSequence getTitle() {
		return mTitle;
	}

	@Override
	public MenuItem setTitleCondensed(CharSequence title) {
		mTitleCondensed = title;
		return this;
	}

	@Override
	public CharSequence getTitleCondensed() {
		// With only setTitle("Refresh") called, this returns "Refresh"; after
		// setTitleCondensed("Ref") it returns "Ref".
		return mTitleCondensed != null ? mTitleCondensed : mTitle;
	}

	@Override
	public MenuItem setIcon(Drawable icon) {
		mIcon = icon;
		return this;
	}

	@Override
	public MenuItem setIcon(int iconRes) {
		// Id 0 is never a valid resource id, so it clears the icon instead of being looked up; the
		// theme-aware getDrawable overload needs API 21 or later.
		mIcon = iconRes == 0 ? null : mContext.getResources().getDrawable(iconRes, mContext.getTheme());
		return this;
	}

	@Override
	public Drawable getIcon() {
		return mIcon;
	}

	@Override
	public MenuItem setIntent(Intent intent) {
		mIntent = intent;
		return this;
	}

	@Override
	public Intent getIntent() {
		return mIntent;
	}

	@Override
	public MenuItem setShortcut(char numericChar, char alphaChar) {
		mNumericShortcut = numericChar;
		mAlphabeticShortcut = alphaChar;
		return this;
	}

	@Override
	public MenuItem setNumericShortcut(char numericChar) {
		mNumericShortcut = numericChar;
		return this;
	}

	@Override
	public char getNumericShortcut() {
		return mNumericShortcut;
	}

	@Override
	public MenuItem setAlphabeticShortcut(char alphaChar) {
		mAlphabeticShortcut = alphaChar;
		return this;
	}

	@Override
	public char getAlphabeticShortcut() {
		return mAlphabeticShortcut;
	}

	@Override
	public MenuItem setCheckable(boolean checkable) {
		mCheckable = checkable;
		return this;
	}

	@Override
	public boolean isCheckable() {
		return mCheckable;
	}

	@Override
	public MenuItem setChecked(boolean checked) {
		// The checked flag is stored even when the item is not checkable; isCheckable and
		// isChecked are kept independently.
		mChecked = checked;
		return this;
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public MenuItem setVisible(boolean visible) {
		mVisible = visible;
		return this;
	}

	@Override
	public boolean isVisible() {
		return mVisible;
	}

	@Override
	public MenuItem setEnabled(boolean enabled) {
		mEnabled = enabled;
		return this;
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	@Override
	public boolean hasSubMenu() {
		return false;
	}

	@Override
	public SubMenu getSubMenu() {
		return null;
	}

	@Override
	public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
		mClickListener = menuItemClickListener;
		return this;
	}

	@Override
	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}

	@Override
	public void setShowAsAction(int actionEnum) {
		// Placement is decided by the menu that shows the item.
	}

	@Override
	public MenuItem setShowAsActionFlags(int actionEnum) {
		// Passes through to setShowAsAction, which keeps nothing, so the flags are dropped and
		// only the chaining return is kept.
		setShowAsAction(actionEnum);
		return this;
	}

	@Override
	public MenuItem setActionView(View view) {
		mActionView = view;
		return this;
	}

	@Override
	public MenuItem setActionView(int resId) {
		// Inflated without a parent, so the layout parameters on the root of the inflated layout
		// are not applied; 0 clears the action view as it clears the icon.
		mActionView = resId == 0 ? null : LayoutInflater.from(mContext).inflate(resId, null);
		return this;
	}

	@Override
	public View getActionView() {
		return mActionView;
	}

	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider) {
		// The provider is only held for getActionProvider; nothing in this class calls it.
		mActionProvider = actionProvider;
		return this;
	}

	@Override
	public ActionProvider getActionProvider() {
		return mActionProvider;
	}

	@Override
	public boolean expandActionView() {
		return false;
	}

	@Override
	public boolean collapseActionView() {
		return false;
	}

	@Override
	public boolean isActionViewExpanded() {
		return false;
	}

	@Override
	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		// Nothing expands here, so the listener would never be called.
		return this;
	}
}
