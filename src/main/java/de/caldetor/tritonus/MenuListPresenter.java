/*
 * Shows a menu's non-action items as a list: initForMenu stores the menu and context, and
 * getMenuView inflates one ExpandedMenuView and binds it to the lazily created adapter, with this
 * object as the click listener. The inner adapter maps list positions onto the non-action items,
 * skipping the first mItemIndexOffset items and the expanded item. Clicks go back to the menu
 * through performItemAction, while close and sub-menu events go to the optional callback.
 * initForMenu must run before the adapter is created or queried, because the adapter reads mMenu.
 */
package de.caldetor.tritonus;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.view.menu.ExpandedMenuView;

import java.util.ArrayList;

/** This class allows you to instantiate a new Menu list.
 */
public class MenuListPresenter implements MenuPresenter, AdapterView.OnItemClickListener {
    public Context mContext;
    public LayoutInflater mInflater;
    public MenuBuilder mMenu;
    public ExpandedMenuView mMenuView;
    public MenuListPresenter.MenuAdapter mAdapter;
    public MenuPresenter.PresenterCallback mCallback;
    public int mItemIndexOffset;
    public int mItemLayoutRes;
    public int mThemeRes;

    public MenuListPresenter(Context context, int itemLayoutRes)
    {
        // The chained constructor sets the layout and a theme of 0, so initForMenu keeps this
        // context instead of wrapping it.
        this(itemLayoutRes, 0);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(this.mContext);
    }

    public MenuListPresenter(int itemLayoutRes, int themeRes)
    {
        this.mItemLayoutRes = itemLayoutRes;
        this.mThemeRes = themeRes;
    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean closeAll)
    {
        if (this.mCallback != null)
        this.mCallback.onCloseMenu(menu, closeAll);
    }

    @Override
    public boolean collapseItemActionView(MenuBuilder menu, MenuItemImpl item)
    {
        return false;
    }

    @Override
    public boolean hasActionItems()
    {
        return false;
    }

    @Override
    public boolean expandItemActionView(MenuBuilder menu, MenuItemImpl item)
    {
        return false;
    }

    public ListAdapter getAdapter()
    {
        if (this.mAdapter == null)
            this.mAdapter = new MenuListPresenter.MenuAdapter();
        return this.mAdapter;
    }

    @Override
    public void initForMenu(Context context, MenuBuilder menu)
    {
        if (this.mThemeRes != 0)
        {
            this.mContext = new ContextThemeWrapper(context, this.mThemeRes);
            this.mInflater = LayoutInflater.from(this.mContext);
        }
        else if (this.mContext != null) {
            this.mContext = context;
            if (this.mInflater == null)
                this.mInflater = LayoutInflater.from(this.mContext);
        }
        this.mMenu = menu;
        if (this.mAdapter != null)
            this.mAdapter.notifyDataSetChanged();
    }

    public MenuItemView getMenuView(ViewGroup root)
    {
        if (this.mMenuView == null) {
            // Inflated only once; later calls return the cached view, so the adapter and listener
            // are bound only the first time.
            this.mMenuView = ((ExpandedMenuView)this.mInflater.inflate(Layouts.abc_expanded_menu_layout, root, false));
            if (this.mAdapter == null)
                this.mAdapter = new MenuListPresenter.MenuAdapter();
            this.mMenuView.setAdapter(this.mAdapter);
            this.mMenuView.setOnItemClickListener(this);
        }
        return this.mMenuView;
    }

    @Override
    public void setCallback(MenuPresenter.PresenterCallback callback)
    {
        this.mCallback = callback;
    }

    @Override
    public boolean onSubMenuSelected(SubMenuBuilder subMenu)
    {
        // With no visible items nothing is shown and the callback is not told, so the caller sees
        // false.
        if (!subMenu.hasVisibleItems())
        return false;
        new SubMenuPopupHelper(subMenu).show(null);
        if (this.mCallback != null)
        this.mCallback.onOpenSubMenu(subMenu);
        return true;
    }

    @Override
    public void updateMenuView(boolean cleared)
    {
        if (this.mAdapter != null)
        this.mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Relies on getMenuView having created mAdapter; the position is mapped through the same
        // skipping rules as getView.
        this.mMenu.performItemAction(this.mAdapter.getItem(position), this, 0);
    }

    public class MenuAdapter extends BaseAdapter
    {
        public int mExpandedIndex = -1;

        public MenuAdapter()
        {
            // Building the adapter already needs mMenu, so it must not be created before
            // initForMenu has set the menu.
            updateCheckedIndex();
        }

        @Override
        public int getCount()
        {
            // For example, 6 non-action items with an offset of 1 give 5 rows, or 4 when an
            // expanded item exists.
            int i = MenuListPresenter.this.mMenu.getNonActionItems().size() - MenuListPresenter.this.mItemIndexOffset;
            if (this.mExpandedIndex < 0)
                return i;
            return i - 1;
        }

        @Override
        public MenuItemImpl getItem(int position)
        {
            ArrayList<MenuItemImpl> items = MenuListPresenter.this.mMenu.getNonActionItems();
            int i = position + MenuListPresenter.this.mItemIndexOffset;
            // mExpandedIndex counts in the full item list, so the offset is added before the
            // comparison; with offset 1 and expanded index 3, position 2 becomes 3 and then 4,
            // skipping the expanded item.
            if ((this.mExpandedIndex >= 0) && (i >= this.mExpandedIndex))
                i++;
            return items.get(i);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused, and any row must be an ItemView or the cast below fails.
            if (convertView == null)
                convertView = MenuListPresenter.this.mInflater.inflate(MenuListPresenter.this.mItemLayoutRes, parent, false);
            MenuItemView.ItemView itemView = (MenuItemView.ItemView)convertView;
            MenuItemImpl item = getItem(position);
            itemView.initialize(item, 0);
            return convertView;
        }

        public void updateCheckedIndex()
        {
            MenuItemImpl expandedItem = MenuListPresenter.this.mMenu.getExpandedItem();
            if (expandedItem != null) {
                ArrayList<MenuItemImpl> items = MenuListPresenter.this.mMenu.getNonActionItems();
                int j = items.size();
                // The expanded item is matched by identity, not equals; with no match the index
                // falls back to -1.
                for (int k = 0; k < j; k++) {
                    MenuItemImpl item = items.get(k);
                    if (item == expandedItem) {
                        this.mExpandedIndex = k;
                        return;
                    }
                }
            }
            this.mExpandedIndex = -1;
        }


        @Override
        public void notifyDataSetChanged()
        {
            // The index is recomputed before observers are told, so the counts and items they read
            // at once match the menu's current state.
            updateCheckedIndex();
            super.notifyDataSetChanged();
        }
    }
}
