/*
 * Backs the list on the wallet reload screen with the activity's tableviewModel, where each entry
 * holds a cell type and a map of string values. getView reads the entry's type ordinal and hands
 * off to one builder per type. Each builder inflates its layout only when no recycled view is
 * passed in, and some keep child views in a holder stored as the view's tag. Credit option rows
 * store the parsed amount and cents in that holder, so the shared click listener can read them
 * back from the tapped view and pass them to the activity's buyXNK. Header, description and bonus
 * rows set their content only when they inflate a new view.
 */
package com.gardetra.android.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.ReloadWalletActivity;
import com.gardetra.android.application.ReloadWalletActivity.TableCellViewItem;
import com.gardetra.android.application.ReloadWalletActivity.TableCellViewType;
import com.gardetra.android.application.SubscriptionActivity;
import com.gardetra.android.manager.GardetraPlusManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.UserProfileData;

import java.math.BigDecimal;
import java.math.BigInteger;

public class ReloadWalletAdapter extends GardetraBaseAdapter
{	
	private static final String TAG = "ReloadWalletAdapter";
	/**
	 * Source of the row model and target of every callback (FAQ, purchase, custom-credit dialog),
	 * so the adapter holds no list of its own.
	 */
	ReloadWalletActivity activity;

    public ReloadWalletAdapter(ReloadWalletActivity activity) 
	{
		super(activity);
		this.activity = activity;
	}

	@Override
	public int getCount() 
	{
		// A null model counts as an empty list, so the bounds checks in getItem and
		// getItemViewType then return null and -1.
		if (activity.tableviewModel == null) return 0;
		
		return activity.tableviewModel.size();
	}

	@Override
	public Object getItem(int position) 
	{
		// Positions at or past the end give null instead of letting the list throw.
		if (position < getCount())
			return activity.tableviewModel.get(position);
		else
			return null;
	}

	@Override
	public int getViewTypeCount() 
	{
		// One view type per enum constant, so the ListView only hands a builder a recycled view
		// built by the same builder, which makes the holder casts on getTag line up.
		return TableCellViewType.values().length;
	}

	@Override
	public int getItemViewType(int position) 
	{
		// -1 is the ListView's ignore type, so such rows are not recycled; getView sends them to
		// the blank placeholder.
		if (position < getCount())
			return activity.tableviewModel.get(position).type.ordinal();
		else
			return -1;
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is just the position, so ids change whenever the model is rebuilt.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
		View cell = convertView;
		
		int viewType = getItemViewType(position);
		TableCellViewType viewTypeValues[] = TableCellViewType.values();
		
		// Guards the array index below, for example the -1 returned for an out-of-range position.
		if ( (viewType >= viewTypeValues.length) || (viewType < 0) )
		{		
			cell = getViewUnknownType(position, cell);
		} 
		else
		{
			GardetraUtils.logd(TAG, "getView: " + viewTypeValues[viewType].name());
			
			switch (viewTypeValues[viewType])
			{
				case VIEW_TYPE_PURCHASE_CREDIT_HEADER:
					cell = getViewPurchaseCreditHeader(position, cell);
					break;
				case VIEW_TYPE_PURCHASE_CREDIT_OPTION:
					cell = getViewPurchaseCreditOption(position, cell);
					break;
				case VIEW_TYPE_PURCHASE_CREDIT_AMOUNT:
					cell = getViewPurchaseCreditAmount(position, cell);
					break;
				case VIEW_TYPE_PURCHASE_DESCRIPTION:
					cell = getViewPurchaseDescription(position, cell);
					break;
				case VIEW_TYPE_PROPS_BONUS:
					cell = getViewPropsBonus(position, cell);
					break;
				case VIEW_TYPE_PLUS_PROMO:
					// No position is needed because the promo text comes from an application
					// constant, not the row model.
					cell = getViewPlusPromo(cell);
					break;
				case VIEW_TYPE_PLUS_HOLD_NOTIFICATION:
					cell = getViewPlusOnHold(position, cell);
					break;
				default:
					cell = getViewUnknownType(position, cell);
					break;
			}
		}
		
		return cell;		
	}
	
	/**
	 * Blank spacer for rows whose type cannot be matched; a recycled view is returned unchanged.
	 */
	View getViewUnknownType(int position, View convertView)
	{
		View cell = convertView;
			
		if (cell == null)
		{
			cell = inflateWithRetry(activity, "ReloadWalletAdapter.getViewUnknownType", R.layout.space_footer, null);
		}
		
		return cell;
	}
    
    /**
     * Shared by every description cell: tapping opens the FAQ, and updateDrawState drops the usual
     * link underline and color for teal text.
     */
    ClickableSpan onClickFAQ = new ClickableSpan() {
    	@Override
    	public void onClick(View widget) {
    		activity.openFAQ();    		
    	}
    	
    	@Override		
		public void updateDrawState(TextPaint textPaint)
		{
			textPaint.setUnderlineText(false);
			textPaint.setColor(activity.getResources().getColor(R.color.teal_blue));
		}
    };
    
    /**
     * Section header; its text comes from the model key "title".
     */
    View getViewPurchaseCreditHeader(int position, View convertView)
	{
		TableCellViewItem item = (TableCellViewItem) getItem(position);
		
		View cell = convertView;
		
		if (cell == null)
		{
			cell = inflateWithRetry(activity, "ReloadWalletAdapter.getViewPurchaseCreditHeader", R.layout.generic_cell_text_button, null);
    		// Resource id 0 clears the background the layout brings.
    		cell.setBackgroundResource(0);
    		
    		Resources resources = activity.getResources();
            int marginLeft = resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_left);
            int marginTop = resources.getDimensionPixelSize(R.dimen.list_section_margin_top);
            int marginRight = resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_right);
            int marginBottom = 0;
            // The outer margins are applied as padding on the root view, with no bottom gap.
            cell.setPadding(marginLeft, marginTop, marginRight, marginBottom);
		
    		TextView tvText = (TextView) cell.findViewById(R.id.cell_text);
    		
    		Drawable iconPlus = resources.getDrawable(R.drawable.blue_icon_add);
    		
    		tvText.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.drawable_padding));
    		tvText.setCompoundDrawablesWithIntrinsicBounds(iconPlus, null, null, null);
    		
    		tvText.setText(item.model.get("title"));
    		
    		int paddingTop = resources.getDimensionPixelSize(R.dimen.list_cell_padding);
    		int paddingRight = 0;
    		int paddingBottom = 0;
    		int paddingLeft = 0;
    		tvText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    		
    		Button btBuy = (Button) cell.findViewById(R.id.cell_button);
    		// The shared text-and-button layout is reused here, so its button is hidden because
    		// the header has no action.
    		btBuy.setVisibility(View.GONE);
		}
    	
    	return cell;
	}
    
    View getViewPurchaseDescription(int position, View convertView)
	{
		View cell = convertView;
		
		if (cell == null)
		{
			cell = inflateWithRetry(activity, "ReloadWalletAdapter.getViewPurchaseDescription", R.layout.generic_cell_text, null);
    		cell.setBackgroundResource(0);
    		
    		Resources resources = activity.getResources();
            int marginLeft = resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_left_more);
            int marginTop = resources.getDimensionPixelSize(R.dimen.list_section_margin_top);
            int marginRight = resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_right_more);
            int marginBottom = 0;
            cell.setPadding(marginLeft, marginTop, marginRight, marginBottom);
		
    		TextView tvText = (TextView) cell.findViewById(R.id.cell_text);
    		
    		SpannableStringBuilder ssb = new SpannableStringBuilder();
    		
    		int start = ssb.length();
    		ssb.append("More Info");
    		// The span covers the whole appended text: start is 0 and the end is 9, the length of
    		// "More Info". Exclusive-exclusive means text later inserted at either edge is not
    		// clickable.
    		ssb.setSpan(onClickFAQ, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    		tvText.setText(ssb);
    		// Without LinkMovementMethod the TextView does not route taps to the ClickableSpan.
    		tvText.setMovementMethod(LinkMovementMethod.getInstance());
		}
    	
    	return cell;
	}
    
    View getViewPropsBonus(int position, View convertView)
	{
		View cell = convertView;
		
		if (cell == null)
		{
			cell = inflateWithRetry(activity, "ReloadWalletAdapter.getViewPropsBonus", R.layout.props_bonus_promo, null);
			cell.setBackgroundResource(0);
			
			Resources resources = activity.getResources();
			
			UserProfileData currentUserProfile = GardetraUserManager.getInstance().getCurrentUserProfile();
			
			Float purchaseBonus = currentUserProfile.propsPurchaseBonus;
			
			TextView tvProps = (TextView) cell.findViewById(R.id.props_bonus_textview);
			// A null or zero bonus shows the plain intro. Otherwise the fraction becomes a whole
			// percent by truncation: 0.25 gives 25.
			if (purchaseBonus != null && purchaseBonus.floatValue() != 0)
			{
				tvProps.setText(String.format(
						activity.getString(R.string.offers_intro_w_bonus),
						((int) (purchaseBonus * 100))
						));
			}
			else
			{
				tvProps.setText(activity.getString(R.string.offers_intro_wout_bonus));
			}
			
			ImageView ivBonusIcon = (ImageView) cell.findViewById(R.id.props_bonus_image);
			ivBonusIcon.setVisibility(View.VISIBLE);
			
			String imageURLString = currentUserProfile.propsBadgeUrl;
			// The same resize integer is passed for width and height, so a square image is
			// requested.
			downloadAndSetImage(imageURLString, 
					resources.getInteger(R.integer.offer_props_image_size_integer), 
					resources.getInteger(R.integer.offer_props_image_size_integer), 
					resources.getDimensionPixelSize(R.dimen.offer_props_bonus_image_size), 
					resources.getDimensionPixelSize(R.dimen.offer_props_bonus_image_size), 
					R.drawable.blank_image, 
					ivBonusIcon);
		}
		
		return cell;
	}
    
    /**
     * Unlike the header, this row refreshes its text and click handler on every call, so recycled
     * views stay current.
     */
    View getViewPlusPromo(View convertView)
	{
		View cell = convertView;
		
		PlusPromoHolder holder = null;
		
		if (cell == null)
		{
			cell = inflateWithRetry(activity, "ReloadWalletAdapter.getViewPlusPromo", R.layout.purchase_credit_plus_promo, null);
			
			holder = new PlusPromoHolder();
			
			holder.promoText = (TextView) cell.findViewById(R.id.plus_promo_textview);
			
			cell.setTag(holder);
		}
		else
		{
			holder = (PlusPromoHolder) cell.getTag();
		}
		
		GardetraApplication gardetraApp = GardetraApplication.getInstance();
		String promo_msg = gardetraApp.getGardetraStringConstant("plus.promo_msg");
		holder.promoText.setText(promo_msg);
		
		// Forced visible on every bind, whatever state a recycled view was left in.
		cell.setVisibility(View.VISIBLE);
		
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, SubscriptionActivity.class);
				activity.startActivity(intent);
			}
		});
		
		return cell;
	}
    
    /**
     * Notice row; the text and image are rebound each call, with the rate filled in from the model
     * key "purchase_rate".
     */
    View getViewPlusOnHold(int position, View convertView)
	{
    	TableCellViewItem item = (TableCellViewItem) getItem(position);
    	
		View cell = convertView;
		
		PlusOnHoldHolder holder = null;
		
		if (cell == null)
		{
			cell = inflateWithRetry(activity, "ReloadWalletAdapter.getViewPlusOnHold", R.layout.plus_hold_update_notification, null);
			
			holder = new PlusOnHoldHolder();
			
			holder.onHoldImage = (ImageView) cell.findViewById(R.id.plus_onhold_image);
			
			holder.onHoldDescTv = (TextView) cell.findViewById(R.id.on_hold_desc);
			
			cell.setTag(holder);
		}
		else
		{
			holder = (PlusOnHoldHolder) cell.getTag();
		}
		
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, SubscriptionActivity.class);
				activity.startActivity(intent);
			}
		});
		
		String purchaseRate = item.model.get("purchase_rate");
		String desc = String.format(activity.getString(R.string.update_account_to_receive), purchaseRate);
		holder.onHoldDescTv.setText(desc);
		
		// The image comes from the current plan of the subscription held by the plus manager.
		String imageURL = GardetraPlusManager.getInstance().getSubscription().getCurrentPlan().getBonusImageUrl();
		downloadAndSetImage(imageURL, 
				activity.getResources().getInteger(R.integer.offer_plus_image_width_integer), 
				activity.getResources().getInteger(R.integer.offer_plus_image_height_integer), 
				activity.getResources().getDimensionPixelSize(R.dimen.offer_plus_bonus_image_width), 
				activity.getResources().getDimensionPixelSize(R.dimen.offer_plus_bonus_image_height), 
				R.drawable.blank_image, 
				holder.onHoldImage);
		
		return cell;
	}
    
    /**
     * The resize size goes into the URL built by GardetraUtils, and the display size goes to the
     * image loader. The default drawable is shown in the ImageView until the download finishes.
     */
    private void downloadAndSetImage(String imageUrl, int resizeWidth, int resizeHeight, int displayWidth, int displayHeight, int defaultDrawableId, ImageView imageView)
	{
		String data = GardetraUtils.buildResizableImageUrl(GardetraApplication.getInstance(), imageUrl, resizeWidth, resizeHeight, "s", null);
		
		GardetraApplication.getImageLoader().DisplayImage(data, imageView, defaultDrawableId, null, displayWidth, displayHeight);
	}
    
    
    static class PlusPromoHolder
    {
    	TextView promoText;
    }
    
    static class PlusOnHoldHolder
    {
		ImageView onHoldImage;
		TextView onHoldDescTv;
    }
    
    /**
     * amount and cents are rewritten on every bind, so a recycled row always buys what it
     * currently shows.
     */
    static class CreditPurchaseOptionItemHolder
    {
    	RelativeLayout contentView;
    	
    	TextView tvTitle;
    	
    	TextView tvDesc;
    	
    	Button btnBuy;
    	
    	BigInteger amount;
    	int cents;
    }
    
    /**
     * Serves both the whole cell and its Buy button. Both carry the same holder as their tag: the
     * cell from inflation and the button from each bind. Any exception, such as a wrong tag type,
     * is printed and swallowed.
     */
    View.OnClickListener onClickCreditOption = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			try
			{
				CreditPurchaseOptionItemHolder holder = (CreditPurchaseOptionItemHolder) v.getTag();
				
				activity.buyXNK(holder.amount, holder.cents);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
    
    View getViewPurchaseCreditOption(int position, View convertView)
	{
		Resources resources = activity.getResources();
		
		TableCellViewItem item = (TableCellViewItem) getItem(position);
		
		View cell = convertView;
		
		CreditPurchaseOptionItemHolder holder = null;
		
		if (cell == null)
		{		
			cell = inflateWithRetry(activity, "ReloadWalletAdapter.getViewPurchaseCreditOption", R.layout.grouped_cell_text_subtitle_button, null);
			
			holder = new CreditPurchaseOptionItemHolder();
			
			holder.contentView = (RelativeLayout) cell.findViewById(R.id.content_view);
			holder.tvTitle = (TextView) cell.findViewById(R.id.cell_title);
			holder.tvDesc = (TextView) cell.findViewById(R.id.cell_subtitle);
			holder.btnBuy = (Button) cell.findViewById(R.id.cell_button);
			
			cell.setTag(holder);	
		}
		else
		{
			holder = (CreditPurchaseOptionItemHolder) cell.getTag();
		}
		
		// Both values are parsed again on each bind; parseInt throws NumberFormatException if
		// "cents" is not an integer string.
		holder.amount = GardetraUtils.bigIntegerFromXNKString(item.model.get("xnk"));
		holder.cents = Integer.parseInt(item.model.get("cents"));
		
		// The title is the formatted amount, the xnk_for string, then the price built from cents.
		holder.tvTitle.setText(GardetraUtils.bigIntegerToXNKString(holder.amount) + " " + activity.getResources().getString(R.string.xnk_for) + GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(holder.cents));
		
		// The bonus is a fraction of the amount. With 1000 credits and a bonus of 0.25, the
		// product is 250 and toBigInteger drops any fractional part. At zero or below, the
		// subtitle is hidden.
		float propsPurchaseBonusPercentage = GardetraUserManager.getInstance().getCurrentUserProfile().propsPurchaseBonus;
		if (propsPurchaseBonusPercentage > 0)
		{
			holder.tvDesc.setVisibility(View.VISIBLE);
			
			BigDecimal bonus = new BigDecimal(holder.amount).multiply(BigDecimal.valueOf(propsPurchaseBonusPercentage));
			holder.tvDesc.setText("+ " + GardetraUtils.bigIntegerToXNKString(bonus.toBigInteger()) + " " + activity.getResources().getString(R.string.bonus_xnk));
			holder.tvDesc.setTextColor(activity.getResources().getColor(R.color.verified_check_mark_green));
		}
		else
		{
			holder.tvDesc.setVisibility(View.GONE);
		}
		
		cell.setOnClickListener(onClickCreditOption);
		holder.btnBuy.setOnClickListener(onClickCreditOption);
		// Retagged on each bind so that a tap on the button sees this row's holder.
		holder.btnBuy.setTag(holder);
		
		// "top" gets the section top margin and a top-rounded background, "middle" and "bottom"
		// get no top margin, and any other value is styled as a lone row.
		String list = item.model.get("list");
		if (list.equals("top")) {
			cell.setPadding(resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_left), resources.getDimensionPixelSize(R.dimen.list_section_margin_top), resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
			holder.contentView.setBackgroundResource(R.drawable.bg_list_top);
		} else if (list.equals("bottom")) {
			cell.setPadding(resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_left), 0, resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
			holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
		} else if (list.equals("middle")) {
			cell.setPadding(resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_left), 0, resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
			holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
		} else {
			cell.setPadding(resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_left), resources.getDimensionPixelSize(R.dimen.list_section_margin_top), resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
			holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
		}
		
		// Applied after setBackgroundResource, which can replace a view's padding with the padding
		// of the new drawable.
		int paddingSize = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
		holder.contentView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		
		return cell;
	}
    
    /**
     * Holds no amount, because this row's purchase goes through the activity's dialog.
     */
    static class CustomCreditAmountItemHolder
    {
    	RelativeLayout contentView;
    	
    	TextView tvTitle;
    	
    	TextView tvDesc;
    	
    	Button btnBuy;
    }
    
    View.OnClickListener onClickBuyCustomCredits = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			activity.buyCustomCreditsDialog();
		}
	};
    
    View getViewPurchaseCreditAmount(int position, View convertView)
	{
		Resources resources = activity.getResources();
		
		TableCellViewItem item = (TableCellViewItem) getItem(position);
		
		View cell = convertView;
		
		CustomCreditAmountItemHolder holder = null;
		
		if (cell == null)
		{
			//
			// Create holder
			//
			
			cell = inflateWithRetry(activity, "ReloadWalletAdapter.getViewPurchaseCreditAmount", R.layout.grouped_cell_text_subtitle_button, null);
			
			holder = new CustomCreditAmountItemHolder();
			
			holder.contentView = (RelativeLayout) cell.findViewById(R.id.content_view);
			holder.tvTitle = (TextView) cell.findViewById(R.id.cell_title);
			holder.tvDesc = (TextView) cell.findViewById(R.id.cell_subtitle);
			holder.btnBuy = (Button) cell.findViewById(R.id.cell_button);
			
			cell.setTag(holder);	
		}
		else
		{
			holder = (CustomCreditAmountItemHolder) cell.getTag();
		}
		
		holder.btnBuy.setText("Buy");
		// Only the button gets the listener here; the cell itself is not made clickable, unlike
		// the fixed-amount rows.
		holder.btnBuy.setOnClickListener(onClickBuyCustomCredits);
		
		holder.tvTitle.setText("Custom Amount");
		
		// minCustomCredits is optional. Without it the minimum stays 0 and the subtitle is
		// cleared. The float prints with a decimal, so "50" shows as 50.0.
		float minimumCustomCredits = 0;
		if (item.model.get("minCustomCredits") != null) {
			minimumCustomCredits = Float.parseFloat(item.model.get("minCustomCredits"));
		}
		
		if (minimumCustomCredits > 0)
			holder.tvDesc.setText("* " + activity.getResources().getString(R.string.minimum) + " " + minimumCustomCredits + " " + activity.getResources().getString(R.string.xnk));
		else
			holder.tvDesc.setText("");
		
		// This row is always styled as a single grouped row with the section top margin.
		cell.setPadding(resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_left), resources.getDimensionPixelSize(R.dimen.list_section_margin_top), resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
		holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
		
		int paddingSize = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
		holder.contentView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		
		return cell;
	}
}
