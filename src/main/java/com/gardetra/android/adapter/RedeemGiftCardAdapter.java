/*
 * Supplies the rows of a list screen where a store-credit balance is spent on gift cards. Rows
 * come from the activity's tableviewModel, and each row's TableCellViewType picks one of three
 * layouts (header, description with a clickable FAQ link, redeem option) or a spacer fallback.
 * Header and description rows are filled in only when first inflated, while option rows are
 * rebound on every call through a holder kept in the view's tag. Tapping an affordable option
 * passes its cents value to activity.redeemGiftCard, and the FAQ link calls activity.openFAQ.
 */
package com.gardetra.android.adapter;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.RedeemGiftCardActivity;
import com.gardetra.android.application.RedeemGiftCardActivity.TableCellViewItem;
import com.gardetra.android.application.RedeemGiftCardActivity.TableCellViewType;
import com.gardetra.android.utils.GardetraUtils;

import java.math.BigInteger;

public class RedeemGiftCardAdapter extends GardetraBaseAdapter {
  static final private String TAG = "RedeemGiftCardAdapter";

  RedeemGiftCardActivity activity;

  /**
   * Constructor - Assign activity to class
   * 
   * @param activity
   */
  public RedeemGiftCardAdapter(RedeemGiftCardActivity activity) {
    super(activity);
    this.activity = activity;
  }

  /**
   * Called by ListView to count rows
   */
  @Override
  public int getCount() {
    // A null model counts as zero rows, so the list shows empty instead of throwing.
    return (activity.tableviewModel == null) ? 0 : activity.tableviewModel.size();
  }

  /**
   * Called by ListView to get corresponding item to a position
   */
  @Override
  public Object getItem(int position) {
    // Positions at or past the row count return null instead of reaching into the model.
    return (position < getCount()) ? activity.tableviewModel.get(position) : null;
  }

  /**
   * Called by ListView to count how many types of its views have to recycle
   */
  @Override
  public int getViewTypeCount() {
    // ListView keeps one recycle pool per enum constant, so every value from getItemViewType must
    // fall in 0..count-1.
    return TableCellViewType.values().length;
  }

  /**
   * Called by ListView to get type of view to recycle
   */
  @Override
  public int getItemViewType(int position) {
    // The enum ordinal is the view type; -1 marks a position past the end, which getView sends to
    // the spacer fallback.
    return (position < getCount()) ? activity.tableviewModel.get(position).type.ordinal() : -1;
  }

  /**
   * Called by ListView to gather all views accordingly to their type
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    int type = getItemViewType(position);
    TableCellViewType[] types = TableCellViewType.values();
    // Guards the types[type] lookup below against -1 and out-of-range codes.
    if (type >= types.length || type < 0) {
      return getViewUnknownType(position, convertView);
    }
    GardetraUtils.logd(TAG, "getView: " + types[type].name());
    switch (types[type]) {
      case VIEW_TYPE_REDEEM_GC_HEADER:
        return getViewRedeemGiftCardHeader(position, convertView);
      case VIEW_TYPE_REDEEM_GC_OPTION:
        return getViewRedeemGiftCardOption(position, convertView);
      case VIEW_TYPE_REDEEM_DESCRIPTION:
        return getViewRedeemDescription(position, convertView);
      default: {
        return getViewUnknownType(position, convertView);
      }
    }
  }

  /**
   * Spacer row with no data; a recycled view is returned as is.
   */
  View getViewUnknownType(int position, View convertView) {
    if (convertView == null) {
      convertView =
          inflateWithRetry(activity, "RedeemGiftCardAdapter.getViewUnknownType",
              R.layout.space_footer, null);
    }
    return convertView;
  }
  
  View getViewRedeemGiftCardHeader(int position, View convertView) {
    TableCellViewItem item = (TableCellViewItem) getItem(position);
    // All content is set only inside this branch, so a recycled header view keeps the title it got
    // when first inflated.
    if (convertView == null) {
      convertView = inflateWithRetry(activity, 
          "RedeemGiftCardAdapter.getViewRedeemGiftCardHeader",
          R.layout.generic_cell_text_button, null);
      // Removes the layout's background and uses the section top margin so the header sits above
      // the grouped rows.
      convertView.setBackgroundResource(0);
      Resources resources = activity.getResources();
      convertView.setPadding(resources
          .getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
          resources.getDimensionPixelSize(R.dimen.list_section_margin_top),
          resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
          0);
      TextView tvText = (TextView) convertView.findViewById(R.id.cell_text);
      Drawable drawable = resources.getDrawable(R.drawable.blue_icon_add);
      tvText.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.drawable_padding));
      tvText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
      tvText.setText(item.model.get("title"));
      tvText.setPadding(0, resources.getDimensionPixelSize(R.dimen.list_cell_padding), 0, 0);
      Button btnButton = (Button) convertView.findViewById(R.id.cell_button);
      // The shared text-and-button layout is reused here, so its button is hidden.
      btnButton.setVisibility(View.GONE);
    }
    return convertView;
  }

  /**
   * One span instance serves the description link; updateDrawState drops the underline and uses
   * the teal color instead of the default link style.
   */
  ClickableSpan onClickFAQ = new ClickableSpan() {
    @Override
    public void updateDrawState(TextPaint ds) {
      ds.setUnderlineText(false);
      ds.setColor(activity.getResources().getColor(R.color.teal_blue));
    }

    @Override
    public void onClick(View widget) {
      activity.openFAQ();
    }
  };

  View getViewRedeemDescription(int position, View convertView) {
    TableCellViewItem item = (TableCellViewItem) getItem(position);
    if (convertView == null) {
      convertView = inflateWithRetry(activity, 
          "RedeemGiftCardAdapter.getViewRedeemDescription",
          R.layout.generic_cell_text, null);
      convertView.setBackgroundResource(0);
      Resources resources = activity.getResources();
      convertView.setPadding(resources
          .getDimensionPixelSize(R.dimen.list_border_cell_margin_left_more),
          resources.getDimensionPixelSize(R.dimen.list_section_margin_top),
          resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_right_more),
          0);
      TextView tvText = (TextView) convertView.findViewById(R.id.cell_text);
      SpannableStringBuilder builder = new SpannableStringBuilder();
      String description = "Use your Gardetra Store Credit Balance to redeem Amazon Gift Cards (US)! ";
      builder.append(description);
      // The balance string from the model is inserted as given, with no formatting.
      description = "You have " + item.model.get("balance") + " available. ";
      builder.append(description);

      // "More Info" is a clickable link that opens the FAQ
      String labelMoreInfo = "More Info";
      // start and end bracket exactly "More Info": if the text before it is 100 chars, the span
      // covers 100 to 109, and EXCLUSIVE_EXCLUSIVE keeps text added at either edge from becoming
      // clickable.
      int start = builder.length();
      builder.append(labelMoreInfo);
      int end = builder.length();
      builder.setSpan(onClickFAQ, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      tvText.setText(builder);
      // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
      tvText.setMovementMethod(LinkMovementMethod.getInstance());
    }
    return convertView;
  }

  View getViewRedeemGiftCardOption(int position, View convertView) {
    Resources res = activity.getResources();
    CreditPurchaseOptionItemHolder holder;
    TableCellViewItem item = (TableCellViewItem) getItem(position);
    // Holder pattern: view lookups run once at inflation and are cached in the tag, and the else
    // branch reuses them.
    if (convertView == null) {
      convertView =
          inflateWithRetry(activity, "RedeemGiftCardAdapter.getViewRedeemGiftCardOption",
              R.layout.grouped_cell_text_subtitle_button, null);
      holder = new CreditPurchaseOptionItemHolder();
      holder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
      holder.tvTitle = (TextView) convertView.findViewById(R.id.cell_title);
      holder.tvDesc = (TextView) convertView.findViewById(R.id.cell_subtitle);
      holder.btnBuy = (Button) convertView.findViewById(R.id.cell_button);
      // Saves the button's original background so an enabled row can restore it after a disabled
      // row painted it gray.
      holder.btnBackground = holder.btnBuy.getBackground();

      convertView.setTag(holder);
    } else {
      holder = (CreditPurchaseOptionItemHolder) convertView.getTag();
    }
    // Integer.parseInt throws NumberFormatException if "cents" is missing or not numeric, and that
    // propagates out of getView.
    holder.amount = GardetraUtils.bigIntegerFromXNKString(item.model.get("xnk"));
    holder.cents = Integer.parseInt(item.model.get("cents"));
    holder.tvTitle.setText("$" + GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(holder.cents) + " "
        + activity.getResources().getString(R.string.amazon_gift_card));
    holder.tvDesc.setText(GardetraUtils.bigIntegerToXNKString(holder.amount) + " "
        + activity.getResources().getString(R.string.points));
    holder.btnBuy.setText("Redeem");

    // Row and button both carry the same holder as tag, so onClickRedeemOption can read cents
    // whichever view was tapped.
    holder.btnBuy.setTag(holder);
    BigInteger userBalance = GardetraUtils.bigIntegerFromXNKString(item.model.get("balance"));
    // Disabled only when the balance is strictly below the cost: balance 500 against amount 1000
    // disables, 1000 against 1000 enables. Both branches set enabled state, background and
    // listeners because a recycled view may carry the other state from a previous row.
    if (userBalance.compareTo(holder.amount) == -1) {
      holder.btnBuy.setEnabled(false);
      holder.btnBuy.setBackgroundColor(activity.getResources().getColor(R.color.lightgray));
      convertView.setOnClickListener(null);
      holder.btnBuy.setOnClickListener(null);
    } else {
      holder.btnBuy.setEnabled(true);
      holder.btnBuy.setBackgroundDrawable(holder.btnBackground);
      convertView.setOnClickListener(onClickRedeemOption);
      holder.btnBuy.setOnClickListener(onClickRedeemOption);
    }
    // "list" must be present, since equals is called on it. "top" and any unrecognized value get
    // the section top margin, while "middle" and "bottom" get zero top padding so stacked rows
    // join up.
    String list = item.model.get("list");
    if (list.equals("top")) {
      convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
          res.getDimensionPixelSize(R.dimen.list_section_margin_top),
          res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
      holder.contentView.setBackgroundResource(R.drawable.bg_list_top);
    } else if (list.equals("bottom")) {
      convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left), 0,
          res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
      holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
    } else if (list.equals("middle")) {
      convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left), 0,
          res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
      holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
    } else {
      convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
          res.getDimensionPixelSize(R.dimen.list_section_margin_top),
          res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
      holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
    }
    // Inner padding is set after the background because setting a background drawable can change a
    // view's padding.
    int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
    holder.contentView.setPadding(padding, padding, padding, padding);

    return convertView;
  }

  /**
   * One listener is shared by all option rows and buttons; any exception, such as a tag that is
   * not a holder, is printed and the tap is ignored.
   */
  OnClickListener onClickRedeemOption = new OnClickListener() {

    @Override
    public void onClick(View v) {
      try {
        CreditPurchaseOptionItemHolder holder = (CreditPurchaseOptionItemHolder) v.getTag();
        activity.redeemGiftCard(holder.cents);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  };

  /**
   * Cached views plus the parsed cost (amount) and price in cents for one option row;
   * btnBackground holds the button's original drawable.
   */
  static class CreditPurchaseOptionItemHolder {
    RelativeLayout contentView;
    TextView tvTitle;
    TextView tvDesc;
    Button btnBuy;
    Drawable btnBackground;
    BigInteger amount;
    int cents;
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the row id, so ids are not stable across model changes.
    return position;
  }
}
