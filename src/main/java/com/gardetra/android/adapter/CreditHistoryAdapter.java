/*
 * Renders the credit history list from the activity's tableviewModel, where each row has a cell
 * type and a string map called model. getView turns the row's type ordinal back into a
 * TableCellViewType and sends the row to a builder for that type. Each builder reuses convertView
 * when one is given, or inflates a layout through inflateWithRetry and stores its child views in a
 * holder set as the view's tag. Transaction rows find their CreditTransaction in
 * activity.transactions using the row's "index" string, and clicks go back to the activity through
 * shared listener fields. getViewTypeCount returns one type per enum value and getItemViewType
 * returns the ordinal, so the list only recycles a view into rows of the same type, which keeps
 * each holder cast valid.
 */
package com.gardetra.android.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.CreditHistoryActivity;
import com.gardetra.android.application.CreditHistoryActivity.TableCellViewItem;
import com.gardetra.android.utils.DateUtils;
import com.gardetra.android.utils.DeepLinkUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.CreditTransaction;

/**
 * Adapter for Credit History page.
 */
public class CreditHistoryAdapter extends GardetraBaseAdapter {

    /**
     * The host screen holds all the data this adapter reads (tableviewModel and transactions) and
     * receives its clicks. The adapter keeps no copy of the rows.
     */
    CreditHistoryActivity activity;

    /**
     * Used as a prefix for the label passed to inflateWithRetry, for example
     * "CreditHistoryAdapter.getViewTransaction".
     */
    private static final String TAG = "CreditHistoryAdapter";

    public CreditHistoryAdapter(CreditHistoryActivity creditHistoryActivity) {
        super(creditHistoryActivity);
        this.activity = creditHistoryActivity;
    }

    @Override
    public int getCount() {
        // A null model counts as an empty list, so the list shows no rows until the activity
        // builds its model.
        if(activity.tableviewModel == null)
            return 0;
        return activity.tableviewModel.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past getCount() gives null instead of an IndexOutOfBoundsException.
        if(position < getCount())
            return activity.tableviewModel.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so after the model changes the same id can point to a
        // different row.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Gives one view type per enum constant, matching the ordinals 0 to length-1 that
        // getItemViewType returns.
        return CreditHistoryActivity.TableCellViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns -1 for an out-of-range position, which getView treats as an unknown type.
        if(position < getCount())
            return activity.tableviewModel.get(position).type.ordinal();

        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int configIndex = getItemViewType(position);
        CreditHistoryActivity.TableCellViewType[] configArray = CreditHistoryActivity.TableCellViewType.values();
        // This bounds check catches the -1 from getItemViewType, so such a position gets the blank
        // spacer row instead of an ArrayIndexOutOfBoundsException.
        if (configIndex >= configArray.length || configIndex < 0) {
            return getViewUnknownType(position, convertView);
        }

        CreditHistoryActivity.TableCellViewType type = configArray[configIndex];

        switch (type) {
            case VIEW_TYPE_TOTAL_CREDITS_HEADER:
                return getViewTotalCreditsHeader(position, convertView);
            case VIEW_TYPE_TOTAL_CREDITS:
                return getViewTotalCredits(position, convertView);
            case VIEW_TYPE_CREDITS_HEADER:
                return getViewCreditsHeader(position, convertView);
            case VIEW_TYPE_TRANSACTION:
                return getViewTransaction(position, convertView);
            case VIEW_TYPE_LOADING:
                return getViewLoading(position, convertView);
            case VIEW_TYPE_SEPARATOR:
                return getViewSeparator(position, convertView);
            case VIEW_GET_MORE_CREDITS:
                return getViewGetMoreCredits(position, convertView);
            case VIEW_TYPE_CREDITS_AVAIL:
                return getViewCreditsAvailable(position, convertView);
            default:
                return getViewUnknownType(position, convertView);
        }
    }

    /**
     * Shows a fixed progress-message layout with nothing to bind, so a recycled view is returned
     * unchanged.
     */
    View getViewLoading(int position, View convertView) {
        if (null == convertView) {
            convertView = inflateWithRetry(activity, TAG + "getViewLoading",
                    R.layout.cell_message_progress, null);
        }
        return convertView;
    }

    /**
     * Caches the child views of one transaction row, so a recycled row is rebound without
     * repeating findViewById.
     */
    static class TransactionItemHolder {
        LinearLayout contentView;
        TextView txtAmount;
        TextView txtBalance;
        TextView txtDate;
        TextView txtDescription;
        TextView txtType;
        ImageView chevron;
        View separator;
        // this internal variable is used to persist the current transactionIndex associated with this
        // particular view; we need to do this to support "clicks" on the row, which go to the CreditHistoryActivity
        int transactionIndex;
    }

    /**
     * One listener is shared by every clickable transaction row. It reads the
     * TransactionItemHolder from the clicked view's tag and hands its transactionIndex to the
     * activity.
     */
    View.OnClickListener onClickTransaction = new View.OnClickListener() {
        public void onClick(View view) {
            TransactionItemHolder holder = (TransactionItemHolder) view.getTag();
            activity.viewTransaction(holder.transactionIndex);
        }
    };

    /**
     * The row model's "index" string is parsed and used to index activity.transactions. For
     * example, model {"index":"3"} binds transactions.get(3). A missing or non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    View getViewTransaction(int position, View convertView) {
        TableCellViewItem item = (TableCellViewItem) getItem(position);
        TransactionItemHolder holder;
        if (null == convertView) {
            convertView = inflateWithRetry(activity, TAG + ".getViewTransaction",
                    R.layout.credit_history_item, null);
            holder = new TransactionItemHolder();
            holder.contentView = (LinearLayout) convertView.findViewById(R.id.content_view);
            holder.chevron = (ImageView) convertView.findViewById(R.id.chevron);
            holder.txtAmount = (TextView) convertView.findViewById(R.id.amount);
            holder.txtBalance = (TextView) convertView.findViewById(R.id.balance);
            holder.txtDate = (TextView) convertView.findViewById(R.id.date);
            holder.txtDescription = (TextView) convertView.findViewById(R.id.description);
            holder.txtType = (TextView) convertView.findViewById(R.id.type);
            holder.separator = convertView.findViewById(R.id.transaction_divider);
            convertView.setTag(holder);
        } else {
            holder = (TransactionItemHolder) convertView.getTag();
        }

        // assign the transaction index internal variable so our view knows how to respond to clicks
        int transactionIndex = Integer.parseInt(item.model.get("index"));
        CreditTransaction transaction = activity.transactions.get(transactionIndex);
        // This is rewritten on every bind, because a recycled view has to point at the transaction
        // it now shows and not at its previous one.
        holder.transactionIndex = transactionIndex;

        holder.txtAmount.setText(GardetraUtils.intToCommasSeparatedCurrencyString(transaction.amount));
        // Only an amount above zero is green; zero and negative amounts are dark gray.
        if (transaction.amount > 0) {
            holder.txtAmount.setTextColor(activity.getResources().getColor(R.color.green));
        } else {
            holder.txtAmount.setTextColor(activity.getResources().getColor(R.color.darkgray));
        }

        // Both branches set the same date, balance, typeface and background properties, because a
        // recycled view keeps its old styling. Without this, a pending row reused as a finalized
        // one would keep the italic gray empty balance.
        if (transaction.isFinalized) {
            holder.txtDate.setText(DateUtils.getDateOnlyStringOmitCurrentYear(transaction.finalizedAt));
            holder.txtBalance.setText(GardetraUtils.intToCommasSeparatedCurrencyString(transaction.balance));
            holder.txtBalance.setTextColor(activity.getResources().getColor(R.color.darkgray));
            holder.txtBalance.setTypeface(null, Typeface.NORMAL);
            holder.contentView.setBackgroundColor(activity.getResources().getColor(R.color.white));
            holder.separator.setBackgroundColor(activity.getResources().getColor(R.color.highlight_blue_background));
        } else {
            // A pending transaction shows the literal "pending" instead of a date and an empty
            // balance, and its row and separator colors are swapped relative to a finalized row.
            holder.txtDate.setText("pending");
            holder.txtBalance.setText("");
            holder.txtBalance.setTextColor(activity.getResources().getColor(R.color.gray));
            holder.txtBalance.setTypeface(null, Typeface.ITALIC);
            holder.contentView.setBackgroundColor(activity.getResources().getColor(R.color.highlight_blue_background));
            holder.separator.setBackgroundColor(activity.getResources().getColor(R.color.white));
        }
        holder.txtDescription.setText(transaction.description);
        holder.txtType.setText(transaction.title);

        // show or hide the chevron on clickable cells
        if (transaction.resources == null
                || transaction.resources.length == 0
                || DeepLinkUtils.getFirstSupportedDeepLink(activity, transaction.resources) == null) {
            // The row is not clickable when it has no resources or when DeepLinkUtils finds no
            // supported link among them. The listener is cleared explicitly because a recycled
            // view may still carry one from a clickable row.
            holder.chevron.setVisibility(View.GONE);
            holder.contentView.setOnClickListener(null);
        } else {
            // Rows with a supported link show the chevron and use the shared onClickTransaction
            // listener.
            holder.chevron.setVisibility(View.VISIBLE);
            holder.contentView.setOnClickListener(onClickTransaction);
        }

        return convertView;
    }


    static class TransactionHeaderHolder {
        TextView txtMoreCredits;
    }


    /**
     * Shows the fixed header layout for the transaction section; nothing from the row model is
     * bound.
     */
    View getViewCreditsHeader(int position, View convertView) {
        TransactionHeaderHolder holder;
        if (null == convertView) {
            convertView = inflateWithRetry(activity, TAG + ".getViewCreditsHeader",
                    R.layout.credit_history_item_header, null);
            holder = new TransactionHeaderHolder();
            convertView.setTag(holder);
        } else {
            holder = (TransactionHeaderHolder) convertView.getTag();
        }

        return convertView;
    }

    static class TotalCreditsHolder {
        TextView txtCreditsAvail;
    }

    /**
     * The bold black style, text size and "CREDITS AVAILABLE" title are set only when the view is
     * inflated, because they are the same for every row of this type. Only the amount, parsed from
     * the "credits_available" model string, is rebound each time.
     */
    View getViewTotalCredits(int position, View convertView) {
        TableCellViewItem item = (TableCellViewItem) getItem(position);
        TotalCreditsHolder holder;
        if (null == convertView) {
            convertView = inflateWithRetry(activity, TAG + ".getViewTotalCredits",
                    R.layout.generic_cell_text_text, null);
            holder = new TotalCreditsHolder();
            holder.txtCreditsAvail = (TextView) convertView.findViewById(R.id.cell_text);
            holder.txtCreditsAvail.setTypeface(null, Typeface.BOLD);
            holder.txtCreditsAvail.setTextColor(activity.getResources().getColor(R.color.black));
            // TextView.setTextSize(float) takes scaled pixels, so 18 follows the user's font
            // scale.
            holder.txtCreditsAvail.setTextSize(18);
            TextView title = (TextView) convertView.findViewById(R.id.cell_title);
            title.setText("CREDITS AVAILABLE");
            title.setTextColor(activity.getResources().getColor(R.color.black));
            convertView.setTag(holder);
        } else {
            holder = (TotalCreditsHolder) convertView.getTag();
        }
        holder.txtCreditsAvail.setText(GardetraUtils.intToCommasSeparatedCurrencyString(
                Integer.parseInt(item.model.get("credits_available"))));
        return convertView;

    };

    static class TotalCreditsHeaderHolder {
        TextView txtTotalCredits;
        TextView txtPendingCredits;
    }

    /**
     * Binds the balance and pending amounts, each parsed from its model string ("credits_balance"
     * and "credits_pending"). A missing key makes Integer.parseInt throw NumberFormatException.
     */
    View getViewTotalCreditsHeader(int position, View convertView) {
        TableCellViewItem item = (TableCellViewItem) getItem(position);
        TotalCreditsHeaderHolder holder;
        if (null == convertView) {
            convertView = inflateWithRetry(activity, TAG + ".getViewTotalCreditsHeader",
                    R.layout.credit_history_total_details, null);
            holder = new TotalCreditsHeaderHolder();
            holder.txtTotalCredits = (TextView) convertView.findViewById(R.id.totalCreditsAmt);
            holder.txtPendingCredits = (TextView) convertView.findViewById(R.id.pendingCreditsAmt);
            convertView.setTag(holder);
        } else {
            holder = (TotalCreditsHeaderHolder) convertView.getTag();
        }
        holder.txtTotalCredits.setText(GardetraUtils.intToCommasSeparatedCurrencyString(
                Integer.parseInt(item.model.get("credits_balance"))));
        holder.txtPendingCredits.setText(GardetraUtils.intToCommasSeparatedCurrencyString(
                Integer.parseInt(item.model.get("credits_pending"))));
        /* this value is parsed but not shown in this view */
        int winningBidsCount = Integer.parseInt(item.model.get("winning_auctions"));


        return convertView;
    }

    /**
     * Opens the activity's flow for getting more credits; the get-more-credits row uses it.
     */
    View.OnClickListener onClickMoreCredits = new View.OnClickListener() {
        public void onClick(View view) {
            activity.getMoreCredits();
        }
    };

    /**
     * Sends the user to the activity's auction list.
     */
    View.OnClickListener onClickUserBids = new View.OnClickListener() {
        public void onClick(View view) {
            activity.viewAuctionList();
        }
    };

    /**
     * The click listener is attached only at inflation. This layout is used only for this row
     * type, so a recycled view already has the listener.
     */
    View getViewGetMoreCredits(int position, View convertView) {
        if (null == convertView) {
            convertView = inflateWithRetry(activity, TAG + ".getViewGetMoreCredits",
                    R.layout.blank_text, null);
            View text = convertView.findViewById(R.id.blank_text_view);
            text.setOnClickListener(onClickMoreCredits);
        }
        return convertView;
    }

    /**
     * Return a heterogeneous cell that displays a label on the left, and text on the right
     */
    View getViewCreditsAvailable(int position, View convertView) {
        if (null == convertView) {
            convertView = inflateWithRetry(activity, TAG + ".getViewCreditsAvailable",
                    R.layout.two_columns_text, null);
        }
        // No holder is cached here, so right_text is looked up with findViewById on every bind.
        // The value comes from the model's "credits_available" string.
        TableCellViewItem item = (TableCellViewItem) getItem(position);
        TextView rightTextView = (TextView) convertView.findViewById(R.id.right_text);
        rightTextView.setText(GardetraUtils.intToCommasSeparatedCurrencyString(Integer.parseInt(item.model.get("credits_available"))));
        return convertView;

    }

    /**
     * Shows a fixed separator layout with no data.
     */
    View getViewSeparator(int position, View convertView) {
        if (null == convertView) {
            convertView = inflateWithRetry(activity, TAG + ".getViewSeparator",
                    R.layout.generic_cell_separator, null);
        }
        return convertView;
    }

    /**
     * The fallback for a bad or unmatched type: it shows the blank space_footer layout, so the row
     * renders empty instead of throwing.
     */
    View getViewUnknownType(int position, View convertView) {
        if (convertView == null) {
            convertView = inflateWithRetry(activity, TAG + ".getViewUnknownType",
                    R.layout.space_footer, null);
        }

        return convertView;
    }
}
