/*
 * Renders the purchase-credits screen as a list whose rows come from the owning activity's
 * tableviewModel, picking a cell layout for each row from the ordinal of its item type. getView
 * sends each row to a builder that inflates a layout through inflateWithRetry only when no
 * recycled view is given. The header and description builders configure their views only at
 * inflation, while the other builders keep child views in a holder in the view tag and rebind on
 * every call. Taps call back into the activity (buyCredits, buyCustomCreditsDialog, openFAQ) or
 * start SubscriptionActivity, and every count and lookup reads the activity's list afresh.
 */
package com.gardetra.android.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.PurchaseCreditsActivity;
import com.gardetra.android.application.PurchaseCreditsActivity.TableCellViewItem;
import com.gardetra.android.application.SubscriptionActivity;
import com.gardetra.android.manager.GardetraPlusManager;
import com.gardetra.android.utils.GardetraUtils;

public class PurchaseCreditsAdapter extends GardetraBaseAdapter {
	private static final String TAG = "PurchaseCreditsAdapter";
	
	/**
	 * Supplies the row model, resources and purchase callbacks; the adapter holds no copy of the
	 * list, so changes to activity.tableviewModel show after the list refreshes.
	 */
	PurchaseCreditsActivity activity;

	public PurchaseCreditsAdapter(PurchaseCreditsActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// A null model is treated as an empty list, so the list shows no rows.
		return activity.tableviewModel == null ? 0 : activity.tableviewModel.size();
	}

	@Override
	public Object getItem(int position) {
		int count = getCount();
		// Positions at or past the end yield null instead of throwing; callers that cast the
		// result to TableCellViewItem must only pass valid positions.
		return position < count ? activity.tableviewModel.get(position) : null;
	}

	@Override
	public int getViewTypeCount() {
		// One view type per enum constant gives each layout its own recycle pool, so a recycled
		// convertView always matches the layout its builder expects.
		return PurchaseCreditsActivity.TableCellViewType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		int count = getCount();
		if (position < count) {
			PurchaseCreditsActivity.TableCellViewItem viewItem = activity.tableviewModel.get(position);
			return viewItem.type.ordinal();
		}
		// -1 is the AdapterView value for an ignored view type, so such a view is not recycled;
		// getView turns it into the empty footer cell.
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		int viewType = getItemViewType(position);
		// The range check keeps values()[viewType] from throwing for -1 or for an ordinal past the
		// enum.
		if (viewType < 0 || viewType >= PurchaseCreditsActivity.TableCellViewType.values().length) {
			view = getViewUnknownType(position, convertView);
		} else {
			PurchaseCreditsActivity.TableCellViewType type = PurchaseCreditsActivity.TableCellViewType.values()[viewType];
			GardetraUtils.logd(TAG, "getView: " + type.name());
			switch (type) {
				case VIEW_TYPE_PURCHASE_CREDIT_OPTION:
					view = getViewPurchaseCreditOption(position, convertView);
					break;
				case VIEW_TYPE_PURCHASE_CREDIT_AMOUNT:
					view = getViewPurchaseCreditAmount(position, convertView);
					break;
				case VIEW_TYPE_PURCHASE_DESCRIPTION:
					view = getViewPurchaseDescription(position, convertView);
					break;
				case VIEW_TYPE_PURCHASE_CREDIT_HEADER:
					view = getViewPurchaseCreditHeader(position, convertView);
					break;
				case VIEW_TYPE_PLUS_PROMO:
					view = getViewPlusPromo(convertView);
					break;
				case VIEW_TYPE_PLUS_HOLD_NOTIFICATION:
					view = getViewPlusOnHold(position, convertView);
					break;
				// Reached only by an enum constant added without a case here, which then renders
				// as the empty footer.
				default:
					view = getViewUnknownType(position, convertView);
					break;
			}
		}
		return view;
	}

	View getViewUnknownType(int position, View convertView) {
		View view = convertView;
		if (view == null) {
			// The footer layout is never bound to item data, so a recycled view is returned as it
			// is.
			view = inflateWithRetry(activity, "PurchaseCreditsAdapter.getViewUnknownType", R.layout.space_footer, null);
		}
		return view;
	}

	View getViewPurchaseCreditHeader(int position, View convertView) {
		View view = convertView;

		// The item is only read during inflation, so a recycled header view keeps the title it was
		// first given.
		TableCellViewItem item = (TableCellViewItem) getItem(position);
		if (view == null) {
			view = inflateWithRetry(activity, "PurchaseCreditsAdapter.getViewPurchaseCreditHeader", R.layout.generic_cell_text_button, null);
			// Resource id 0 removes the layout's background, leaving only the padded text.
			view.setBackgroundResource(0);

			Resources res = activity.getResources();

			int pl = res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left);
			int pt = res.getDimensionPixelSize(R.dimen.list_section_margin_top);
			int pr = res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right);
			// Bottom padding is 0 so the header sits directly above the rows that follow it.
			int pb = 0;
			view.setPadding(pl, pt, pr, pb);

			TextView tvCell = (TextView)view.findViewById(R.id.cell_text);
			Drawable drawable1;
			drawable1 = res.getDrawable(R.drawable.blue_icon_add);
			tvCell.setCompoundDrawablePadding(res.getDimensionPixelSize(R.dimen.drawable_padding));
			tvCell.setCompoundDrawablesWithIntrinsicBounds(drawable1, null, null, null);
			tvCell.setText(item.model.get("title"));
			tvCell.setPadding(0, res.getDimensionPixelSize(R.dimen.list_cell_padding), 0, 0);

			Button btnCell = (Button) view.findViewById(R.id.cell_button);
			btnCell.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * One span instance is shared by every description cell; updateDrawState drops the default
	 * link underline and colours the link teal blue.
	 */
	ClickableSpan onClickFAQ = new ClickableSpan() {
		@Override
		public void onClick(View view) {
			activity.openFAQ();
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
			ds.setColor(activity.getResources().getColor(R.color.teal_blue));
		}
	};

	View getViewPurchaseDescription(int position, View convertView) {
		View view = convertView;

		if (view == null) {
			view = inflateWithRetry(activity, "PurchaseCreditsAdapter.getViewPurchaseDescription", R.layout.generic_cell_text, null);
			view.setBackgroundResource(0);

			Resources res = activity.getResources();

			int pl = res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left_more);
			int pt = res.getDimensionPixelSize(R.dimen.list_section_margin_top);
			int pr = res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right_more);
			int pb = 0;
			view.setPadding(pl, pt, pr, pb);

			TextView tvCell = (TextView)view.findViewById(R.id.cell_text);
			SpannableStringBuilder blurbString = new SpannableStringBuilder();
			String purchaseDescString = activity.gardetraApp.getGardetraStringConstant("credits.buy_blurb");
			// The server-provided "credits.buy_blurb" constant takes priority, and the bundled
			// default string is used when it is absent.
			if (purchaseDescString == null) {
				purchaseDescString = activity.getResources().getString(R.string.default_purchase_credit_description);
			}
			blurbString.append(purchaseDescString);
			blurbString.append("\n\n");
			// The start index is taken after the blank line, so the span covers exactly the link
			// text; for a 20-character blurb the span runs from 22 to 31.
			int startFaqNdx = blurbString.length();
			String faqText = "More Info";
			blurbString.append(faqText);
			blurbString.setSpan(onClickFAQ, startFaqNdx, blurbString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvCell.setText(blurbString);
			// Without LinkMovementMethod the TextView would not deliver touches to the
			// ClickableSpan, and the link would not respond.
			tvCell.setMovementMethod(LinkMovementMethod.getInstance());
		}
		return view;
	}

	OnClickListener onClickBuyCustomCredits = new OnClickListener() {
		@Override
		public void onClick(View view) {
			activity.buyCustomCreditsDialog();
		}
	};

	/**
	 * Holder for the custom-amount row, which has no per-item values to keep.
	 */
	static class CustomCreditAmountItemHolder {
		RelativeLayout contentView;
		TextView tvTitle;
		TextView tvDesc;
		Button btnBuy;
	}

	/**
	 * credits and cents are stored alongside the views so the click listener can read the purchase
	 * straight from the clicked view's tag.
	 */
	static class CreditPurchaseOptionItemHolder {
		RelativeLayout contentView;
		TextView tvTitle;
		TextView tvDesc;
		Button btnBuy;

		int credits;
		int cents;
	}

	OnClickListener onClickCreditOption = new OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				// Works for both the row and its button because getViewPurchaseCreditOption tags
				// each of them with the same holder; any failure, such as a view tagged with
				// another holder type, is printed and the tap does nothing.
				CreditPurchaseOptionItemHolder holder = (CreditPurchaseOptionItemHolder) view.getTag();
				activity.buyCredits(holder.credits, holder.cents);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View getViewPlusPromo(View convertView) {
		PlusPromoHolder holder ;
		View view = convertView;
		if(view == null) {
			view = inflateWithRetry(activity, "PurchaseCreditsAdapter.getViewPlusPromo", R.layout.purchase_credit_plus_promo, null);
			holder = new PlusPromoHolder();
			holder.promoText = (TextView) view.findViewById(R.id.plus_promo_textview);

			view.setTag(holder);
		} else {
			holder = (PlusPromoHolder) view.getTag();
		}

		// The promo text and the click listener are set again on every bind, so a recycled view
		// always shows the current constant.
		String msg = GardetraApplication.getInstance().getGardetraStringConstant("plus.promo_msg");
		holder.promoText.setText(msg);
		view.setVisibility(View.VISIBLE);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, SubscriptionActivity.class);
				activity.startActivity(intent);
			}
		});
		return view;
	}

	View getViewPlusOnHold(int position, View convertView) {
		TableCellViewItem item = (TableCellViewItem) getItem(position);
		PlusOnHoldHolder holder;
		View view = convertView;
		if(view == null){
			view = inflateWithRetry(activity, "PurchaseCreditsAdapter.getViewPlusOnHold", R.layout.plus_hold_update_notification, null);
			holder = new PlusOnHoldHolder();
			holder.onHoldImage = (ImageView ) view.findViewById(R.id.plus_onhold_image);
			holder.onHoldDescTv = (TextView) view.findViewById(R.id.on_hold_desc);

			view.setTag(holder);
		} else {
			holder = (PlusOnHoldHolder) view.getTag();
		}

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, SubscriptionActivity.class);
				activity.startActivity(intent);
			}
		});
		// The "purchase_rate" string from the row model is substituted into the localized
		// update-account message.
		String purchaseRate = item.model.get("purchase_rate");
		String message = String.format(activity.getString(R.string.update_account_to_receive), purchaseRate);

		holder.onHoldDescTv.setText(message);

		// The bonus image comes from the current plan of the subscription held by
		// GardetraPlusManager, and is fetched again on every bind.
		String offerBonusImageUrl = GardetraPlusManager.getInstance().getSubscription().getCurrentPlan().getBonusImageUrl();
		// The integer resources size the server-side resize request, while the dimension resources
		// set the on-screen pixel size passed to the loader.
		int imgWidth = activity.getResources().getInteger(R.integer.offer_plus_image_width_integer);
		int imgHeight =  activity.getResources().getInteger(R.integer.offer_plus_image_height_integer);
		int displayWidth =  activity.getResources().getDimensionPixelSize(R.dimen.offer_plus_bonus_image_width);
		int displayHeight =  activity.getResources().getDimensionPixelSize(R.dimen.offer_plus_bonus_image_height);
		downloadAndSetImage(offerBonusImageUrl, imgWidth, imgHeight, displayWidth, displayHeight, R.drawable.blank_image, holder.onHoldImage);

		return view;
	}

	private void downloadAndSetImage(String imageUrl, int resizeWidth, int resizeHeight, int width, int height, int loadingImagePlaceholder, ImageView imageView) {
		// The resizable URL carries the resize size and the "s" argument, and the image loader
		// then shows the placeholder until the image arrives.
		String resizableUrl = GardetraUtils.buildResizableImageUrl(GardetraApplication.getInstance(), imageUrl, resizeWidth, resizeHeight, "s", null);
		GardetraApplication.getImageLoader().DisplayImage(resizableUrl, imageView, loadingImagePlaceholder, null, width, height);
	}

	static class PlusPromoHolder {
		TextView promoText;
	}

	static class PlusOnHoldHolder {
		ImageView onHoldImage;
		TextView onHoldDescTv;
	}

	View getViewPurchaseCreditOption(int position, View convertView) {
		View view = convertView;
		Resources res = activity.getResources();
		TableCellViewItem item = (TableCellViewItem) getItem(position);
		CreditPurchaseOptionItemHolder holder;

		if (view == null) {
			view = inflateWithRetry(activity, "PurchaseCreditsAdapter.getViewPurchaseCreditOption", R.layout.grouped_cell_text_subtitle_button, null);
			holder = new CreditPurchaseOptionItemHolder();
			holder.contentView = (RelativeLayout) view.findViewById(R.id.content_view);
			holder.tvTitle = (TextView) view.findViewById(R.id.cell_title);
			holder.tvDesc = (TextView) view.findViewById(R.id.cell_subtitle);
			holder.btnBuy = (Button) view.findViewById(R.id.cell_button);

            view.setTag(holder);
		} else {
			holder = (CreditPurchaseOptionItemHolder) view.getTag();
		}

        // Rebinding these on every call keeps a recycled holder in step with its current item; a
        // missing or non-numeric "credits" or "cents" value makes parseInt throw.
        holder.credits = Integer.parseInt(item.model.get("credits"));
        holder.cents = Integer.parseInt(item.model.get("cents"));

		// for title
        String title = GardetraUtils.intToCommasSeparatedCurrencyString(holder.credits) + " " +
                       activity.getResources().getString(R.string.credits_for) +
                       GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(holder.cents);
        // for desc
        Float purchaseRate = GardetraPlusManager.getInstance().getLatestPlusRate("PURCHASE_PLUS_RATE");
        // The bonus line appears only when a plus purchase rate is known, and is hidden otherwise
        // so a recycled row drops any stale bonus.
        if(purchaseRate != null) {
            holder.tvDesc.setVisibility(View.VISIBLE);
            // The bonus is credits times rate, rounded; 1,000 credits at a rate of 0.1 gives 100
            // bonus credits.
            String bonusStr = "  " + GardetraUtils.intToCommasSeparatedCurrencyString(Math.round(holder.credits * purchaseRate)) + " " +
                    activity.getResources().getString(R.string.bonus_credits);
            SpannableString span = activity.getPlusSpannableString(bonusStr);
            holder.tvDesc.setText(span);
            holder.tvDesc.setTextColor(activity.getResources().getColor(R.color.verified_check_mark_green));
        } else {
            holder.tvDesc.setVisibility(View.GONE);
        }

		holder.tvTitle.setText(title);
		// The row and its buy button share one listener, and the button gets the holder as its tag
		// because the listener reads the tag of whichever view was tapped.
		view.setOnClickListener(onClickCreditOption);
		holder.btnBuy.setOnClickListener(onClickCreditOption);
		holder.btnBuy.setTag(holder);

		// The "list" value sets the grouped-row look: top and single rows get the section top
		// margin, while middle and bottom rows get none so they join the row above. The value must
		// be present, since a null fails at equals.
		String section = item.model.get("list");
		if (section.equals("top")) {
			int pl = res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left);
			int pt = res.getDimensionPixelSize(R.dimen.list_section_margin_top);
			int pr = res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right);
			int pb = 0;
			view.setPadding(pl, pt, pr, pb);
			holder.contentView.setBackgroundResource(R.drawable.bg_list_top);
		}
		else if (section.equals("bottom")) {
			int pl = res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left);
			int pt = 0;
			int pr = res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right);
			int pb = 0;
			view.setPadding(pl, pt, pr, pb);
			holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
		}
		else if (section.equals("middle")) {
			int pl = res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left);
			int pt = 0;
			int pr = res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right);
			int pb = 0;
			view.setPadding(pl, pt, pr, pb);
			holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
		}
		else {
			int pl = res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left);
			int pt = res.getDimensionPixelSize(R.dimen.list_section_margin_top);
			int pr = res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right);
			int pb = 0;
			view.setPadding(pl, pt, pr, pb);
			holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
		}

		int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
		// The inner padding is applied after setBackgroundResource because setting a background
		// replaces the view's padding with the drawable's own padding.
		holder.contentView.setPadding(padding, padding, padding, padding);

		return view;
	}

	View getViewPurchaseCreditAmount(int position, View convertView) {
		View view = convertView;
		Resources res = activity.getResources();
		TableCellViewItem item = (TableCellViewItem) getItem(position);
		CustomCreditAmountItemHolder holder;

		if (view == null) {
			view = inflateWithRetry(activity, "PurchaseCreditsAdapter.getViewPurchaseCreditAmount", R.layout.grouped_cell_text_subtitle_button, null);

			holder = new CustomCreditAmountItemHolder();
			holder.contentView = (RelativeLayout) view.findViewById(R.id.content_view);
			holder.tvTitle = (TextView) view.findViewById(R.id.cell_title);
			holder.tvDesc = (TextView) view.findViewById(R.id.cell_subtitle);
			holder.btnBuy = (Button) view.findViewById(R.id.cell_button);
            view.setTag(holder);
		} else {
			holder = (CustomCreditAmountItemHolder) view.getTag();
		}

		// The custom-amount row always shows the same title and button text, and only the
		// minimum-credit note varies.
		String btnText = "Buy";
		int minimumCustomCredits = 0;
		// minCustomCredits is optional; when it is absent the minimum stays 0 and no note is
		// shown.
		if (item.model.get("minCustomCredits") != null) {
			minimumCustomCredits = Integer.parseInt(item.model.get("minCustomCredits"));
		}
		String title = "Custom Amount";

		holder.btnBuy.setText(btnText);
		holder.btnBuy.setOnClickListener(onClickBuyCustomCredits);
		holder.tvTitle.setText(title);
		if (minimumCustomCredits > 0) {
			String minimumCreditNote = "* " + activity.getResources().getString(R.string.minimum) + " " +
                                       GardetraUtils.intToCommasSeparatedCurrencyString(minimumCustomCredits) + " " + activity.getResources().getString(R.string.credits);
			holder.tvDesc.setText(minimumCreditNote);
		}
		else {
			// The note is cleared explicitly so a recycled view does not keep an earlier minimum
			// note.
			holder.tvDesc.setText("");
		}

		int pl = res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left);
		int pt = res.getDimensionPixelSize(R.dimen.list_section_margin_top);
		int pr = res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right);
		int pb = 0;
		view.setPadding(pl, pt, pr, pb);
		// This row is always styled as a standalone single row with the section top margin.
		holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);

		int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
		holder.contentView.setPadding(padding, padding, padding, padding);

		return view;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they do not stay stable when the model list is reordered.
		return position;
	}

}
