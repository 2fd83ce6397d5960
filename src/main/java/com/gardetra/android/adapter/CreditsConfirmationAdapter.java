/*
 * Builds the rows of the credits confirmation list from the activity's tableviewModel, dispatching
 * on type ordinal and reusing views with holders the same way as the other list adapters. The top
 * row shows a success or error image chosen by the activity's mIsSuccess flag, along with the
 * activity's message. Cell rows take their text from the row's model: its "type" code selects the
 * styling and is passed to activity.handleCellClick on tap, and its "list" value selects the
 * grouped background. The plain text row always shows one fixed string resource.
 */
package com.gardetra.android.adapter;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.CreditsConfirmationActivity;

public class CreditsConfirmationAdapter extends GardetraBaseAdapter  {

    /**
     * The host screen supplies the rows, the success flag, the message and the click handling that
     * this adapter reads.
     */
    CreditsConfirmationActivity activity;

    private static final String TAG = "CreditsConfirmationAdapter";

    public CreditsConfirmationAdapter(CreditsConfirmationActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        if(activity.tableviewModel == null)
            return 0;
        return activity.tableviewModel.size();
    }

    @Override
    public Object getItem(int position) {
        if(position < getCount())
            return activity.tableviewModel.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns -1 for an out-of-range position, which getView sends to getViewUnknownType.
        if(position < getCount())
            return activity.tableviewModel.get(position).type.ordinal();

        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return CreditsConfirmationActivity.TableCellViewType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int configIndex = getItemViewType(position);
        CreditsConfirmationActivity.TableCellViewType[] configArray = CreditsConfirmationActivity.TableCellViewType.values();
        // Catches the -1 ordinal and any value outside the enum range before indexing configArray.
        if (configIndex >= configArray.length || configIndex < 0) {
            return getViewUnknownType(position, convertView);
        }

        CreditsConfirmationActivity.TableCellViewType type = configArray[configIndex];

        switch (type) {
            case VIEW_TYPE_TOP:
                return getViewTop(position, convertView);
            case VIEW_TYPE_CELL:
                return getViewCell(position, convertView);
            case VIEW_TYPE_PLAIN_TEXT:
                // The plain text row does not need a position because every row of this type shows
                // the same string.
                return getViewPlainText(convertView);
            default:
                return getViewUnknownType(position, convertView);
        }
    }

    static class PlainTextHolder {
        TextView textView;
    }

    View getViewPlainText(View convertView) {
        PlainTextHolder holder;
        if (convertView == null) {
            convertView = inflateWithRetry(activity, TAG + ".getViewPlainText",
                    R.layout.plain_text, null);
            holder = new PlainTextHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.plain_text);
            convertView.setTag(holder);
        } else {
            holder = (PlainTextHolder) convertView.getTag();
        }

        holder.textView.setText(activity.getString(R.string.get_busy_with_credits));

        // The padding is reapplied on each bind, using the wider horizontal and triple vertical
        // dimensions.
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding_more);
        int paddingTop = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding_tripple);
        holder.textView.setPadding(padding, paddingTop, padding, paddingTop);

        return convertView;
    }

    static class CreditTopHolder {
        ImageView image;
        TextView text;
    }

    View getViewTop(int position, View convertView) {
        CreditTopHolder holder;
        if (null == convertView ) {
            convertView = inflateWithRetry(activity, TAG + ".getViewTop",
                    R.layout.credit_confirmation_top, null);
            holder = new CreditTopHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.credit_image);
            holder.text = (TextView) convertView.findViewById(R.id.credit_text);
            convertView.setTag(holder);
        } else {
            holder	= (CreditTopHolder) convertView.getTag();
        }
        // The image is chosen again on each bind, so a recycled top row follows the activity's
        // current mIsSuccess.
        if (activity.mIsSuccess) {
            holder.image.setImageResource(R.drawable.buy_credits_success);
        } else {
            holder.image.setImageResource(R.drawable.buy_credits_error);
        }
        // When message is null, the text is not set, so the view keeps the text it already had.
        if (activity.message != null) {
            holder.text.setText(activity.message);
        }

        return convertView;
    }

    static class CreditCellHolder {
        RelativeLayout contentView;
        TextView title;
    }

    View getViewCell(int position, View convertView) {
        Resources resources = activity.getResources();
        CreditCellHolder holder;
        // The item is declared final so the click listener created below can capture it.
        final CreditsConfirmationActivity.TableCellViewItem item = (CreditsConfirmationActivity.TableCellViewItem) getItem(position);
        if (null == convertView) {
            convertView = inflateWithRetry(activity, TAG + ".getViewProfileListing",
                    R.layout.grouped_cell_text_chevron, null);
            holder	= new CreditCellHolder();
            holder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
            holder.title = (TextView) convertView.findViewById(R.id.cell_title);
            convertView.setTag(holder);
        } else {
            holder = (CreditCellHolder) convertView.getTag();
        }

        // Update cell UI component
        int type = Integer.parseInt(item.model.get("type"));
        // Type code 0 builds a spannable: the model's "text" in bold teal, then a space and the
        // last auction title in default style. For example, text "Continue" has length 8, so both
        // spans cover 0 to 8 and only that prefix is styled. Any other code makes the whole title
        // bold teal.
        switch (type) {
            case 0:
                SpannableStringBuilder str = new SpannableStringBuilder();
                str.append(item.model.get("text"));
                int length = str.length();
                str.append(" " + activity.gardetraApp.getLastAuctionTitle());
                str.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.teal_blue)), 0, length, 0);
                str.setSpan(new StyleSpan(Typeface.BOLD), 0, length, 0);
                holder.title.setText(str);
                break;
            default:
                holder.title.setTypeface(null, Typeface.BOLD);
                holder.title.setTextColor(activity.getResources().getColor(R.color.teal_blue));
                holder.title.setText(item.model.get("text"));
                break;
        }
        // A new listener is made on each bind so it captures this row's item. On tap it parses
        // "type" again and passes the code to the activity.
        holder.contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.handleCellClick(Integer.parseInt(item.model.get("type")));
            }
        });
        // A "list" value of "top", "bottom" or "middle" picks the matching grouped background, and
        // any other value gets the single-row drawable. A missing key makes status null, and
        // calling equals on it throws NullPointerException.
        String status = item.model.get("list");
        // Sets the outer left and right margins on the whole row, with no vertical padding.
        convertView.setPadding(resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_left), 0,
                resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
        if (status.equals("top")) {
            holder.contentView.setBackgroundResource(R.drawable.bg_list_top);
        } else if (status.equals("bottom")) {
            holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
        } else if (status.equals("middle")) {
            holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
        } else {
            holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
        }

        // The inner padding is set after setBackgroundResource, because setting a background can
        // replace a view's padding with the drawable's own padding.
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
        holder.contentView.setPadding(padding, padding, padding, padding);

        return convertView;
    }

    /**
     * Falls back to a blank space_footer row for a type the switch does not handle.
     */
    View getViewUnknownType(int position, View convertView) {
        if (convertView == null) {
            convertView = inflateWithRetry(activity, TAG + ".getViewUnknownType",
                    R.layout.space_footer, null);
        }

        return convertView;
    }
}
