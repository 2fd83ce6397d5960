/*
 * Feeds the help screen's list from the activity's tableviewModel, turning each entry into either
 * a section title row or a tappable help row. getView reads the entry's type ordinal through
 * getItemViewType, maps it back to HelpActivity.TableCellViewType and hands off to a builder for
 * that type, while unknown or out-of-range types get an empty footer view. Each builder inflates
 * once through inflateWithRetry, caches child views in a holder on the view's tag, and rebinds
 * text from the entry's model map on every call. Tapping a help row passes its text and key to the
 * activity's viewLink.
 */
package com.gardetra.android.adapter;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.HelpActivity;
import com.gardetra.android.utils.GardetraUtils;

public class HelpAdapter extends GardetraBaseAdapter
{
    private static final String TAG = "HelpAdapter";

    /**
     * Both the data source, whose tableviewModel is read directly on every call, and the receiver
     * of row taps.
     */
    HelpActivity activity;

    // View Holder pattern
    static class TitleItemHolder {
        /**
         * Only the title text needs a handle, because its styling is fixed when the row is first
         * inflated.
         */
        TextView tvTitle;
    }
    /**
     * Holds the help row's text and the RelativeLayout whose background and padding change with
     * the row's position in its group.
     */
    static class TextHelpItemHolder {
        TextView tvText;
        RelativeLayout contentView;
    }

    public HelpAdapter(HelpActivity a) {
        super(a);
        activity = a;
    }

    @Override
    public int getCount() {
        // A null model counts as an empty list, so the list shows no rows instead of failing.
        return (activity.tableviewModel == null) ? 0 : activity.tableviewModel.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null; the builders cast this result and read its
        // model, so they rely on being asked only for positions within getCount.
        return (position < getCount()) ? activity.tableviewModel.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per enum constant, so every ordinal from getItemViewType is in range and a
        // recycled view always comes from a row of the same type.
        return HelpActivity.TableCellViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // The type is the enum ordinal; positions past the end give -1, which AdapterView treats
        // as ITEM_VIEW_TYPE_IGNORE, and getView sends those to the footer.
        return (position < getCount()) ? activity.tableviewModel.get(position).type.ordinal() : -1;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewTypeIdx = getItemViewType(position);
        HelpActivity.TableCellViewType[] viewTypeArray = HelpActivity.TableCellViewType.values();
        // Guards the array lookup against -1; any type without a case in the switch also falls
        // through to the footer.
        if((viewTypeIdx < viewTypeArray.length) && (viewTypeIdx >= 0)) {
            GardetraUtils.logd(TAG, "getView: " + viewTypeArray[viewTypeIdx].name());
            switch(viewTypeArray[viewTypeIdx]) {
                case VIEW_TYPE_HELP_TITLE:
                    return getViewHelpTitle(position, convertView);
                case VIEW_TYPE_HELP:
                    return getViewHelp(position, convertView);
            }
        }

        return getViewUnknownType(position, convertView);
    }

    /**
     * Empty spacer row; a recycled view is returned as is, since there is nothing to bind.
     */
    View getViewUnknownType(int position, View convertView) {
        if(convertView == null) {
            convertView = inflateWithRetry(activity, "HelpAdapter.getViewUnknownType", R.layout.space_footer, null);
        }

        return convertView;
    }

    View getViewHelpTitle(int position, View convertView) {
        Resources resources = activity.getResources();
        HelpActivity.TableCellViewItem viewItem = (HelpActivity.TableCellViewItem) getItem(position);
        TitleItemHolder itemHolder;
        // Styling and background are applied only when the view is new, because a title row is
        // only ever recycled as another title row, so these settings carry over.
        if(convertView == null) {
            convertView = inflateWithRetry(activity, "HelpAdapter.getViewHelpTitle", R.layout.grouped_cell_text, null);
            itemHolder = new TitleItemHolder();
            itemHolder.tvTitle = (TextView) convertView
                            .findViewById(R.id.cell_text);
            itemHolder.tvTitle.setTextColor(resources.getColor(R.color.darkgray));
            itemHolder.tvTitle.setTypeface(null, Typeface.BOLD);
            itemHolder.tvTitle.setTextSize(18.0f);

            convertView.setTag(itemHolder);
            // Clears the backgrounds of both the row and its content view so the title sits on the
            // plain list background; the top padding uses the section margin to separate groups.
            convertView.setBackgroundResource(0);
            convertView.setPadding(resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
                    resources.getDimensionPixelSize(R.dimen.list_section_margin_top),
                    resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
            RelativeLayout contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
            contentView.setBackgroundResource(0);
        }
        else
        {
            itemHolder = (TitleItemHolder) convertView.getTag();
        }

        // Only the text changes per bind.
        itemHolder.tvTitle.setText(viewItem.model.get("title"));
        return convertView;
    }

    View getViewHelp(int position, View convertView) {
        Resources resources = activity.getResources();
        final HelpActivity.TableCellViewItem viewItem = (HelpActivity.TableCellViewItem) getItem(position);
        TextHelpItemHolder helpHolder;
        if(convertView == null) {
            convertView = inflateWithRetry(activity, "HelpAdapter.getViewHelp", R.layout.grouped_cell_text_chevron, null);
            helpHolder = new TextHelpItemHolder();
            helpHolder.tvText = (TextView)convertView.findViewById(R.id.cell_title);
            helpHolder.contentView = (RelativeLayout)convertView.findViewById(R.id.content_view);
            convertView.setTag(helpHolder);
        } else {
            helpHolder = (TextHelpItemHolder)convertView.getTag();
        }
        // Unlike on title rows, typeface and colour are reapplied on every bind.
        helpHolder.tvText.setTypeface(null, Typeface.BOLD);
        helpHolder.tvText.setTextColor(activity.getResources().getColor(R.color.teal_blue));
        helpHolder.tvText.setText(viewItem.model.get("text"));
        // A new listener on each bind captures this row's item, so a recycled row opens the link
        // for the entry it now shows rather than its previous one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.viewLink(viewItem.model.get("text") , viewItem.model.get("key"));
            }
        });
        // The "list" entry selects the grouped look: three rows tagged top, middle and bottom draw
        // as one group, while any other value draws a standalone row.
        String list = viewItem.model.get("list");
        convertView.setPadding(resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
                0,
                resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
        if(list.equals("top"))
            helpHolder.contentView.setBackgroundResource(R.drawable.bg_list_top);
        else if(list.equals("bottom"))
            helpHolder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
        else if(list.equals("middle"))
            helpHolder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
        else
            helpHolder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);

        helpHolder.contentView.setPadding(padding, padding, padding, padding);
        return convertView;
    }
}
