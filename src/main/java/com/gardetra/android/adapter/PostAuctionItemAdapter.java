/*
 * Builds the rows of the post-auction screen in a ListView from the activity's tableviewModel, a
 * list of typed cells, each carrying a string map called model. getItemViewType returns the
 * ordinal of a cell's type enum. getView sends each cell to a builder method for that type. Each
 * builder inflates its layout once, keeps the child views in a holder stored as the view tag, and
 * rebinds them from the cell model on every call. The auction, its activity list and the user
 * profiles are read straight from the activity. Most buttons and links call back into the
 * activity, either directly or through a public no-argument method whose name is stored in the
 * cell model and is invoked by reflection.
 */
package com.gardetra.android.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.PostAuctionItemActivity;
import com.gardetra.android.application.WebViewActivity;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.ActivityBuyerShippingData;
import com.gardetra.api.model.ActivityData;
import com.gardetra.api.model.ActivitySellerMeetupData;
import com.gardetra.api.model.ActivityShippingLabelPurchasedData;
import com.gardetra.api.model.ActivityTrackingData;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.FeedbackData;
import com.gardetra.api.model.GenericMessageData;
import com.gardetra.api.model.MessageData;
import com.gardetra.api.model.UserProfileData;

/**
 * Holds no row data of its own. Count, items and view types all read activity.tableviewModel, so
 * the activity must replace or change that list and then call resetAuctionDetails for the ListView
 * to re-query the adapter.
 */
public class PostAuctionItemAdapter extends GardetraBaseAdapter {
    /**
     * Used as the prefix of the labels passed to inflateWithRetry and baseOutOfMemoryHandler, and
     * of the debug log line in getView, so each label names the builder it came from.
     */
    private static final String TAG = PostAuctionItemAdapter.class.getSimpleName();

    /**
     * The same activity is given to the base adapter. It is the only data source, through
     * tableviewModel, item, postAuction and the profiles. It is also the target of every click
     * callback in this class.
     */
    PostAuctionItemActivity activity;

    public PostAuctionItemAdapter(PostAuctionItemActivity _activity){
        super(_activity);
        this.activity = _activity;
    }
    /**
     * Only notifies observers. All row content is rebuilt from activity state when the ListView
     * calls getView again, so callers update activity data first and call this afterwards.
     */
    public void resetAuctionDetails(){
        notifyDataSetChanged();
    }
    /**
     * A null model counts as an empty list, so the adapter can be attached before the activity has
     * built its cells.
     */
    @Override
    public int getCount() {
        if (activity.tableviewModel == null)
            return 0;
        else
            return activity.tableviewModel.size();
    }

    /**
     * Positions at or past the end return null instead of throwing. Every builder below casts the
     * result to TableCellViewItem.
     */
    @Override
    public Object getItem(int position) {
        if (position < getCount()) {
            return activity.tableviewModel.get(position);
        } else {
            return null;
        }
    }

    /**
     * The position doubles as the id, so an id follows the slot rather than the cell when the
     * model list is rebuilt.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Gives one recycle pool per enum constant. Because of this, ListView only hands a builder a
     * convertView that was made for the same type, which is what makes each unchecked holder cast
     * from getTag valid.
     */
    @Override
    public int getViewTypeCount() {
        return PostAuctionItemActivity.TableCellViewType.values().length;
    }


    /**
     * Positions past the end get Adapter.IGNORE_ITEM_VIEW_TYPE, which is negative. getView sends
     * that to getViewUnknownType, and the ListView does not put such views in its recycle pools.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < getCount()) {
            return activity.tableviewModel.get(position).type.ordinal();
        } else {
            return IGNORE_ITEM_VIEW_TYPE; // ignore type
        }
    }

    /**
     * Cached child views of the auction header row, so that rebinding does not repeat
     * findViewById.
     */
    static class AuctionItemInfoHolder {
        TextView txtAuctionTitle;
        ImageView imgAuctionImage;
        TextView txtAuctionCredit;
        TextView txtUserIdTitle;
        TextView txtUserId;
    }

    /**
     * Maps the position's type back to its enum constant and calls the matching builder. A type
     * outside the enum's range, or a constant with no case, gets the empty unknown-type view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        PostAuctionItemActivity.TableCellViewType[] cellViewTypeArray = PostAuctionItemActivity.TableCellViewType.values();
        View view;
        // The range check guards the array index: the ignore type (negative) or any ordinal not in
        // the current enum falls through to the else branch.
        if (type < cellViewTypeArray.length && type >= 0) {
            GardetraUtils.logd(TAG, "getView: " + cellViewTypeArray[type].name());
            switch (cellViewTypeArray[type])
            {
                case VIEW_TYPE_AUCTION_INFO:            view = getViewAuctionInfo(position,convertView);             break;
                case VIEW_TYPE_POSTAUCTION_INFO:        view = getViewPostAuctionInfo(position, convertView);        break;
                // The next-step and last-step cells share one builder and layout. They differ only
                // in their model data.
                case VIEW_TYPE_POSTAUCTION_NEXTSTEP:    view = getViewPostAuctionInstruction(position, convertView); break;
                case VIEW_TYPE_POSTAUCTION_LASTSTEP:    view = getViewPostAuctionInstruction(position, convertView); break;
                case VIEW_TYPE_POSTAUCTION_ONE_BUTTON:  view = getViewPostAuctionOneButton(position, convertView);   break;
                case VIEW_TYPE_POSTAUCTION_TWO_BUTTONS: view = getViewPostAuctionTwoButtons(position, convertView);  break;
                case VIEW_TYPE_POSTAUCTION_SUBDUED_BUTTON:  view = getViewPostAuctionSubduedButton(position, convertView);  break;
                case VIEW_TYPE_POSTAUCTION_REFUND:      view = getViewPostAuctionRefund(position, convertView);      break;
                case VIEW_TYPE_POSTAUCTION_FEEDBACK:    view = getViewPostAuctionFeedback(position, convertView);    break;

                case VIEW_TYPE_POSTAUCTION_MESSAGE_HEADER:      view = getViewPostAuctionMessageHeader(position, convertView);      break;
                case VIEW_TYPE_POSTAUCTION_ACTIVITY_SELLER:     view = getViewPostAuctionActivitySeller(position, convertView); break;
                case VIEW_TYPE_POSTAUCTION_ACTIVITY_WINNER:     view = getViewPostAuctionActivityWinner(position, convertView); break;
                case VIEW_TYPE_POSTAUCTION_NO_OR_DISABLED_MESSAGES:     view = getViewNoOrDisabledMessages(position, convertView); break;
                case VIEW_TYPE_POSTAUCTION_MESSAGE_LOADMORE:    view = getViewPostAuctionMessageLoadMore(position, convertView);     break;
                case VIEW_TYPE_POSTAUCTION_MESSAGE_POST:        view = getViewPostAuctionMessageFooter(position, convertView);      break;
                case VIEW_TYPE_AUCTION_RELIST:            view = getViewAuctionRelistButton(position, convertView);      break;
                case VIEW_TYPE_POSTAUCTION_TEXT_VIEW:           view = getViewPostAuctionTextView(position, convertView);      break;
                case VIEW_TYPE_SHIPPING_LABEL_PURCHASED:        view = getViewShippingLabelPurchased(position, convertView);   break;
                case VIEW_TYPE_PLAIN_TEXT:              view = getViewPlainText(position, convertView);              break;
                default:       view = getViewUnknownType(position, convertView);    break;
            }
        } else {
            view = getViewUnknownType(position, convertView);
        }
        return view;
    }

    /**
     * Placeholder row: inflates the space_footer layout once and never reads the model, so
     * recycled placeholders need no rebinding.
     */
    View getViewUnknownType(int position, View convertView) {
        if (convertView == null) {
            convertView = inflateWithRetry(activity, TAG + ".getViewUnknownType", R.layout.space_footer, null);
        }
        return convertView;
    }

    /**
     * Header row showing title, current bid, first image and the seller or winner login. Click
     * wiring, the clock icon and the background are set only when the view is first inflated,
     * because they never change. Text, image and user fields are rebound on every call.
     */
    View getViewAuctionInfo(int position, View convertView) {
        PostAuctionItemActivity.TableCellViewItem item = (PostAuctionItemActivity.TableCellViewItem)getItem(position);
        AuctionItemInfoHolder holder;
        View vi = convertView;
        if (vi == null) {
            vi = inflateWithRetry(activity, TAG + ".getViewAuctionInfo", R.layout.post_auction_item_header, null);
            holder = new AuctionItemInfoHolder();
            holder.txtAuctionTitle = (TextView) vi.findViewById(R.id.auction_title);
            holder.imgAuctionImage = (ImageView) vi.findViewById(R.id.auction_image);
            holder.txtAuctionCredit = (TextView) vi.findViewById(R.id.auction_credits);
            holder.txtUserIdTitle = (TextView) vi.findViewById(R.id.user_name_static_text);
            holder.txtUserId = (TextView) vi.findViewById(R.id.user_name);

            vi.setOnClickListener(onClickAuctionDetails);
            vi.setTag(holder);
            // setCompoundDrawables uses the drawable's bounds as given, so the bounds are set to a
            // 20dp square, converted to pixels by dp2pixel, before the clock icon is attached.
            TextView clockIcon = ((TextView) vi.findViewById(R.id.item_status_description));
            Drawable img = activity.getResources().getDrawable( R.drawable.blue_icon_clock);
            int width = activity.dp2pixel(20);
            int height = width;
            img.setBounds( 0, 0, width, height );
            clockIcon.setCompoundDrawables( img, null, null, null );
            // If setting the seller bar background throws, the row falls back to the white frame
            // background. Padding is re-applied because the fallback background can replace the
            // view's padding. An OutOfMemoryError is also passed to the base handler.
            try{ vi.setBackgroundResource(R.drawable.auction_seller_bar); }
            catch (Throwable ex){
                if (ex instanceof OutOfMemoryError) {
                    baseOutOfMemoryHandler(activity, TAG + ".getViewAuctionInfo.bg");
                }
                vi.setBackgroundResource(R.drawable.bg_white_frame);
                int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
                vi.setPadding(padding,padding,padding,padding);
            }
        }
        else {
            holder = (AuctionItemInfoHolder) vi.getTag();
        }

        // Title, bid and image come from activity.item, the auction itself. The cell model only
        // supplies login, show_user and role.
        AuctionSearchData auction = activity.item;
        holder.txtAuctionTitle.setText(auction.title);

        // currencyType "ink" is formatted with the legacy currency formatter and any other value
        // with the standard one. currencyType must be non-null here.
        if (auction.currencyType.equals("ink")) {
            holder.txtAuctionCredit.setText(GardetraUtils.moneyToNumberWithLegacyCurrencyString(auction.currentBid));
        } else {
            holder.txtAuctionCredit.setText(GardetraUtils.moneyToNumberWithCurrencyString(auction.currentBid));
        }

        // The image is shown only when there is at least one image whose source URL is non-empty.
        // It is requested as the 320x320 variant and sized to auction_list_image_size. Any
        // Throwable hides the image, and an OutOfMemoryError is also reported.
        try {
            if (auction.images.length > 0 && auction.images[0].imageSrcUrl.length() > 0) {
                holder.imgAuctionImage.setVisibility(View.VISIBLE);

                int imageSize = activity.getResources().getDimensionPixelSize(R.dimen.auction_list_image_size);
                imageLoader.DisplayImage(GardetraUtils.get320x320mUrl(auction.images[0].imageSrcUrl), holder.imgAuctionImage, R.drawable.default_auction_no_pic75x75, null, imageSize, imageSize);
            } else {
                holder.imgAuctionImage.setVisibility(View.GONE);
            }
        }
        catch (Throwable ex) {
            holder.imgAuctionImage.setVisibility(View.GONE);
            if (ex instanceof OutOfMemoryError) {
                baseOutOfMemoryHandler(activity, TAG + ".getView");
            }
        }
        if(item!=null && item.model!=null) {
            String userId = item.model.get("login");
            holder.txtUserId.setText(userId);
            UserProfileData profileData = null;
            if (activity.viewingUserProfile != null && activity.viewingUserProfile.login.equalsIgnoreCase(userId)) {
                profileData =activity.viewingUserProfile;
            }
            if (profileData == null && activity.otherUserProfile != null && activity.otherUserProfile.login.equalsIgnoreCase(userId)) {
                profileData =activity.otherUserProfile;
            }
            // Any non-null show_user value shows both the title and the login. Role "seller"
            // points both views at the seller profile, and every other role points them at the
            // winner profile, so tapping either view opens the same user.
            if(item.model.get("show_user")!=null){
                holder.txtUserIdTitle.setVisibility(View.VISIBLE);
                holder.txtUserId.setVisibility(View.VISIBLE);
                if(item.model.get("role").equals("seller")) {
                    holder.txtUserIdTitle.setOnClickListener(onClickSellerInfo);
                    holder.txtUserId.setOnClickListener(onClickSellerInfo );
                    holder.txtUserIdTitle.setText(activity.getResources().getString(R.string.post_auction_seller));
                }
                else {
                    holder.txtUserIdTitle.setOnClickListener(onClickWinnerInfo );
                    holder.txtUserId.setOnClickListener(onClickWinnerInfo);
                    holder.txtUserIdTitle.setText(activity.getResources().getString(R.string.post_auction_winner));
                }
            }
            else{
                holder.txtUserIdTitle.setVisibility(View.GONE);

            }
        }

        return vi;
    }

    /**
     * Turns an icon keyword from the model into a drawable. The first seven keywords match
     * case-insensitively, while refund_request and price_tag need an exact match. feedback and
     * positive_feedback share one icon, and any unrecognised keyword gets the mail icon. The
     * keyword must be non-null.
     */
    private int getImageResourceFromIconType(String iconType) {
        if (iconType.equalsIgnoreCase("mail"))
            return R.drawable.blue_icon_mail;
        if (iconType.equalsIgnoreCase("shipping")){
            return R.drawable.blue_icon_shipping;
        }
        if (iconType.equalsIgnoreCase("local"))
            return R.drawable.blue_icon_local_pickup;
        if (iconType.equalsIgnoreCase("warning"))
            return R.drawable.blue_icon_exclamation;
        if (iconType.equalsIgnoreCase("feedback"))
            return R.drawable.blue_icon_positive_feedback;
        if (iconType.equalsIgnoreCase("positive_feedback"))
            return R.drawable.blue_icon_positive_feedback;
        if (iconType.equalsIgnoreCase("negative_feedback"))
            return R.drawable.blue_icon_negative_feedback;
        if (iconType.equals("refund_request"))
            return R.drawable.refund_request;
        if (iconType.equals("price_tag"))
            return R.drawable.blue_icon_price_tag;
        return R.drawable.blue_icon_mail;
    }

    /**
     * Shared by info rows and instruction rows. Instruction rows fill only infoIcon and infoText,
     * so the other fields stay null for those views.
     */
    static class PostAuctionInfoHolder {
        ImageView infoIcon;
        TextView infoText;
        TextView infoSubtext;
        Button infoButton;
        TextView subIcon;
        ImageView chevron;
        RelativeLayout subTextContainer;
        RelativeLayout subIconContainer;
    }

    /**
     * The most general row. Every part is optional and driven by model keys: icon, subIcon, text
     * plus MAIN_TEXT_STYLE, subtext plus SUB_TEXT_STYLE and subtextSelector, and button plus
     * selector. Each part is explicitly shown or hidden on every bind because a recycled view may
     * still carry a previous cell's state.
     */
    View getViewPostAuctionInfo(int position, View convertView) {
        PostAuctionItemActivity.TableCellViewItem item = (PostAuctionItemActivity.TableCellViewItem)getItem(position);
        PostAuctionInfoHolder holder;
        View vi = convertView;
        if (vi == null) {
            vi = inflateWithRetry(activity, TAG + ".getViewPostAuctionInfo", R.layout.post_auction_item_info, null);
            holder = new PostAuctionInfoHolder();
            holder.infoIcon = (ImageView) vi.findViewById(R.id.info_icon);
            holder.infoText = (TextView) vi.findViewById(R.id.info_text);
            holder.infoSubtext = (TextView) vi.findViewById(R.id.info_subtext);
            holder.infoButton = (Button) vi.findViewById(R.id.info_button);
            holder.subIcon = (TextView) vi.findViewById(R.id.info_sub_icon);
            holder.chevron = (ImageView) vi.findViewById(R.id.chevron);
            holder.subTextContainer = (RelativeLayout) vi.findViewById(R.id.subtext_container);
            holder.subIconContainer = (RelativeLayout) vi.findViewById(R.id.sub_icon_container);

            vi.setTag(holder);
        }
        else {
            holder = (PostAuctionInfoHolder) vi.getTag();
        }
        try {
            // Without an icon key, a transparent image is set so a recycled row does not keep the
            // previous cell's icon. Image errors are swallowed, and an OutOfMemoryError is also
            // reported.
            if(item.model.get("icon")!=null)
                holder.infoIcon.setImageResource(getImageResourceFromIconType(item.model.get("icon")));
            else{
                holder.infoIcon.setImageResource(R.drawable.transparent30x30);
            }
        }
        catch (Throwable ex)
        {
            if (ex instanceof OutOfMemoryError) {
                baseOutOfMemoryHandler(activity, TAG + ".getViewPostAuctionInfo");
            }
        }
        // subIcon holds a glyph string drawn in the activity's mFontAwesome typeface in green.
        // INVISIBLE rather than GONE keeps its space in the layout when it is absent.
        String subIconText = item.model.get("subIcon");
        if (subIconText != null) {
            holder.subIcon.setVisibility(View.VISIBLE);
            holder.subIcon.setTypeface(activity.mFontAwesome);
            holder.subIcon.setText(subIconText);
            holder.subIcon.setTextColor(ContextCompat.getColor(activity, R.color.verified_check_mark_green));
        } else {
            holder.subIcon.setVisibility(View.INVISIBLE);
        }
        
        if(item.model.get("text")!= null) {
            holder.infoText.setVisibility(View.VISIBLE);
            holder.infoText.setText(item.model.get("text"));
            // The style is applied after the text is set. setTextStyle only adds formatting for
            // the recognised names listed in that method.
            String style = item.model.get("MAIN_TEXT_STYLE");
            if(style != null) {
                setTextStyle(holder.infoText, style);
            }
        }
        else{
            holder.infoText.setVisibility(View.GONE);
        }

        if(null != item.model.get("subtext")) {
            holder.infoSubtext.setVisibility(View.VISIBLE);
            holder.subTextContainer.setVisibility(View.VISIBLE);
            holder.subIconContainer.setVisibility(View.VISIBLE);
            holder.infoSubtext.setText(item.model.get("subtext"));
            String style = item.model.get("SUB_TEXT_STYLE");
            if(style != null) {
                setTextStyle(holder.infoSubtext, style);
            }
            // subtextSelector turns the subtext into a tappable teal link with a chevron. A tap
            // hides the keyboard and then invokes the activity method that the key names.
            if (item.model.get("subtextSelector") != null) {
                holder.chevron.setVisibility(View.VISIBLE);
                holder.infoSubtext.setTextColor(activity.getResources().getColor(R.color.teal_blue));
                holder.infoSubtext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.hideKeyboard(v);
                        try {
                            // getMethod finds a public method with no parameters on the activity's
                            // runtime class. A null name, an unknown name or an exception inside
                            // the method is caught here and only printed.
                            activity.getClass().getMethod(item.model.get("subtextSelector")).invoke(activity);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            else {
                // Non-link subtext resets the color, the listener and the chevron, so a reused row
                // does not keep the previous cell's link behaviour.
                holder.infoSubtext.setTextColor(activity.getResources().getColor(R.color.darkgray));
                holder.infoSubtext.setOnClickListener(null);
                holder.chevron.setVisibility(View.GONE);
            }

        }
        else{
            // The subtext branch shows the containers again when the list reuses this row.
            holder.infoSubtext.setVisibility(View.GONE);
            holder.infoSubtext.setOnClickListener(null);
            holder.subTextContainer.setVisibility(View.GONE);
            holder.subIconContainer.setVisibility(View.GONE);
        }
        // The button label comes from "button". The click invokes the activity method named by
        // "selector", with the same reflective lookup and error handling as the subtext link.
        if(null != item.model.get("button")) {
            holder.infoButton.setVisibility(View.VISIBLE);
            holder.infoButton.setText(item.model.get("button"));
            holder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.hideKeyboard(v);
                    try{
                        activity.getClass().getMethod(item.model.get("selector")).invoke(activity);
                    }
                    catch(Exception e){   e.printStackTrace();  }
                }
            });
        }
        else{
            holder.infoButton.setVisibility(View.GONE);

            holder.infoButton.setOnClickListener(null);
        }

        return vi;
    }

    /**
     * Each recognised name is checked on its own: BOLD keeps the current typeface family and adds
     * bold, UNBOLD switches to the default typeface in normal weight, and RED sets the red color.
     * An unknown name changes nothing.
     */
    private void setTextStyle(TextView textView, String style) {
        if("TEXT_STYLE_BOLD".equals(style)) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        if("TEXT_STYLE_RED".equals(style)) {
            textView.setTextColor(ContextCompat.getColor(activity, R.color.red));
        }
        if ("TEXT_STYLE_UNBOLD".equals(style)) {
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Used for both the next-step and last-step cells. Only the icon keyword and the text are
     * bound. Icon errors are swallowed, and an OutOfMemoryError is also reported.
     */
    View getViewPostAuctionInstruction(int position, View convertView) {
        PostAuctionItemActivity.TableCellViewItem item = (PostAuctionItemActivity.TableCellViewItem)getItem(position);
        PostAuctionInfoHolder holder;
        View vi = convertView;
        if (vi == null) {
            vi = inflateWithRetry(activity, TAG + ".getViewPostAuctionInstruction", R.layout.post_auction_item_instruction, null);
            holder = new PostAuctionInfoHolder();
            holder.infoIcon = (ImageView) vi.findViewById(R.id.info_icon);
            holder.infoText = (TextView) vi.findViewById(R.id.info_text);
            vi.setTag(holder);
        }
        else {
            holder = (PostAuctionInfoHolder) vi.getTag();
        }
        try {
            holder.infoIcon.setImageResource(getImageResourceFromIconType(item.model.get("icon")));
        }
        catch (Throwable ex)
        {
            if (ex instanceof OutOfMemoryError) {
                baseOutOfMemoryHandler(activity, TAG + ".getViewPostAuctionInstruction");
            }
        }
        holder.infoText.setText(item.model.get("text"));
        return vi;
    }

    /**
     * The "text" entry is parsed as HTML with Html.fromHtml, so tags in it become formatting
     * rather than literal text. An optional SUB_TEXT_STYLE is applied afterwards.
     */
    View getViewPlainText(int position, View convertView) {
        PostAuctionItemActivity.TableCellViewItem item = (PostAuctionItemActivity.TableCellViewItem)getItem(position);
        PostAuctionTextView holder;
        View vi = convertView;
        if (vi == null) {
            vi = inflateWithRetry(activity, TAG + ".getViewPlainText", R.layout.post_auction_plain_text, null);
            holder = new PostAuctionTextView();
            holder.tv = (TextView) vi.findViewById(R.id.info_text);
            vi.setTag(holder);
        }
        else {
            holder = (PostAuctionTextView) vi.getTag();
        }
        holder.tv.setText(Html.fromHtml(item.model.get("text")));
        String style = item.model.get("SUB_TEXT_STYLE");
        if(style != null) {
            setTextStyle(holder.tv, style);
        }

        return vi;
    }

    /**
     * Here "activity" is the row's message TextView, not the adapter's activity. Inside
     * getViewShippingLabelPurchased, holder.activity means this view and a bare activity means the
     * adapter's activity.
     */
    static class PostAuctionShippingLabelHolder{
        RelativeLayout contentView;
        TextView activity;
        TextView confirmationNumber;
        TextView idDesc;
        TextView dateCreated;
        ImageView chevron;
    }

    /**
     * The model's "index" entry is parsed as an int and picks an element of activity.postAuction's
     * generic message array. For example, "2" selects the third element. That element's object
     * must be ActivityShippingLabelPurchasedData, because it is cast without a check.
     */
    View getViewShippingLabelPurchased(int position, View convertView) {
        PostAuctionItemActivity.TableCellViewItem item = (PostAuctionItemActivity.TableCellViewItem)getItem(position);
        PostAuctionShippingLabelHolder holder;
        View vi = convertView;
        if (vi == null) {
            vi = inflateWithRetry(activity, TAG + ".getViewShippingLabelPurchased", R.layout.post_auction_shipping_label_purchased, null);
            holder = new PostAuctionShippingLabelHolder();
            holder.activity = (TextView) vi.findViewById(R.id.activity);
            holder.chevron = (ImageView) vi.findViewById(R.id.chevron);
            holder.confirmationNumber = (TextView) vi.findViewById(R.id.confirmation_number);
            holder.idDesc = (TextView) vi.findViewById(R.id.activity_id_desc);
            holder.dateCreated = (TextView) vi.findViewById(R.id.activity_date_created);
            holder.contentView = (RelativeLayout) vi.findViewById(R.id.content_view);
            vi.setTag(holder);
        }
        else {
            holder = (PostAuctionShippingLabelHolder) vi.getTag();
        }
        int index = Integer.parseInt(item.model.get("index"));
        GenericMessageData genericData = activity.postAuction.getActivities().getGenericMessageData()[index];
        
        holder.activity.setText(((ActivityShippingLabelPurchasedData) genericData.object).mText);
        holder.dateCreated.setText(((ActivityShippingLabelPurchasedData) genericData.object).getDateString());

        // Cells of this type must carry isExpandable. With "true", the message turns teal, and
        // tapping it reveals the confirmation number, chevron and id description. Only after that
        // reveal does the content view open the label web view on tap and copy the number on long
        // press. Any other value shows the chevron at once and makes the whole row open the web
        // view.
        if (item.model.get("isExpandable").equals("true")) { //override OnClickListener for an expandable item
            holder.activity.setTextColor(ContextCompat.getColor(activity, R.color.teal_blue));
            final PostAuctionShippingLabelHolder expandHolder = holder;
            holder.activity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandHolder.confirmationNumber.setVisibility(View.VISIBLE);
                    expandHolder.chevron.setVisibility(View.VISIBLE);
                    expandHolder.confirmationNumber.setText(((ActivityShippingLabelPurchasedData) genericData.object).mConfirmationNumber);
                    expandHolder.idDesc.setVisibility(View.VISIBLE);
                    setOnClickListener(expandHolder.contentView);
                    setOnLongClickListener(expandHolder.contentView);
                }
            });
        } else {
            holder.chevron.setVisibility(View.VISIBLE);
            setOnClickListener(vi);
        }

        // A last_item entry selects the bottom list background, otherwise the middle one. Padding
        // is set afterwards because setting a background can replace the view's padding with the
        // drawable's own.
        if(item.model!=null && item.model.get("last_item") != null){
            holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
        }
        else {
            holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
        }

        int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
        holder.contentView.setPadding(padding, padding, padding, padding);

        return vi;
    }

    /**
     * Long press copies the text of the confirmation_number view inside the pressed view to the
     * clipboard, with the toast string as the clip label. It then shows that toast and vibrates
     * for 30 ms. The Vibrator is fetched once, when the listener is created. Returning true
     * consumes the event, so no click fires after the long press.
     */
    private void setOnLongClickListener(View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            final Vibrator vib;
            {
                vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            }

            @Override
            public boolean onLongClick(View view) {
                TextView tv = (TextView) view.findViewById(R.id.confirmation_number);
                String clipboardFilledText = tv.getText().toString();
                String toastText = activity.getResources().getString(R.string.confirmation_copied_to_clipboard);

                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(toastText, clipboardFilledText);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(activity, toastText, Toast.LENGTH_LONG).show();
                vib.vibrate(30);

                return true;
            }
        });

    }

    /**
     * Single-TextView holder used by both text-view rows and plain-text rows. Their layouts use
     * different ids, text_view and info_text, so each builder fills tv from its own layout.
     */
    static class PostAuctionTextView {
        TextView tv;
    }
    /**
     * A tappable text line. The label comes from the "button" entry and a tap invokes the method
     * named by "selector". Optional margins are read from item.margins under "margins" as left,
     * top, right, bottom in pixels. When no margins are given, the existing layout params are left
     * as they are.
     */
    View getViewPostAuctionTextView(int position, View convertView) {
        PostAuctionItemActivity.TableCellViewItem item = (PostAuctionItemActivity.TableCellViewItem)getItem(position);
        PostAuctionTextView holder;
        View vi = convertView;
        if (vi == null) {
            vi = inflateWithRetry(activity, TAG + ".getViewPostAuctionTextView", R.layout.post_auction_item_text_view, null);
            holder = new PostAuctionTextView();
            holder.tv = (TextView) vi.findViewById(R.id.text_view);
            vi.setTag(holder);
        }
        else {
            holder = (PostAuctionTextView) vi.getTag();
        }
        holder.tv.setText(item.model.get("button"));
        int[] margins = item.margins.get("margins");
        if(margins != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margins[0], margins[1], margins[2], margins[3]);
            holder.tv.setLayoutParams(layoutParams);
        }
        holder.tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideKeyboard(v);
                try{
                    activity.getClass().getMethod(item.model.get("selector")).invoke(activity);
                }catch(Exception e){    e.printStackTrace();    }
            }
        });
        return vi;
    }

    /**
     * Holder for a single button. It is shared by the one-button and subdued-button rows.
     */
    static class PostAuctionOneButtonHolder {
        Button btn;

    }

    View getViewPostAuctionOneButton(int position, View convertView) {
        PostAuctionItemActivity.TableCellViewItem item = (PostAuctionItemActivity.TableCellViewItem)getItem(position);
        PostAuctionOneButtonHolder holder;
        View vi = convertView;
        if (vi == null) {
            vi = inflateWithRetry(activity, TAG + ".getViewPostAuctionOneButton", R.layout.post_auction_item_one_button, null);
            holder = new PostAuctionOneButtonHolder();
            holder.btn = (Button) vi.findViewById(R.id.button_one);
            vi.setTag(holder);
        }
        else {
            holder = (PostAuctionOneButtonHolder) vi.getTag();
        }
        // The enabled state and alpha are reset on every bind, then the disabled style is applied
        // if this item asks for it, so a recycled button matches the current item.
        holder.btn.setEnabled(true);
        holder.btn.setAlpha(1f);
        // Only BUTTON_STYLE_DISABLED is recognised. It disables the button and draws it at half
        // opacity; any other value keeps the enabled look set just above.
        if(item.model.get("BUTTON_STYLE") != null) {
            String style = item.model.get("BUTTON_STYLE");
            switch (style) {
                case "BUTTON_STYLE_DISABLED":
                    holder.btn.setEnabled(false);
                    holder.btn.setAlpha(0.5f);
                    break;
            }
        }
        holder.btn.setText(item.model.get("button"));
        // The listener is replaced on every bind, so a recycled button always calls the selector
        // of the cell it currently shows.
        holder.btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideKeyboard(v);
                try{
                    activity.getClass().getMethod(item.model.get("selector")).invoke(activity);
                }catch(Exception e){    e.printStackTrace();    }
            }
        });
        return vi;
    }

    static class PostAuctionTwoButtonsHolder {
        Button btn1;
        Button btn2;
    }

    /**
     * Two buttons, each with its own label and method name: button1 with selector1, and button2
     * with selector2. Both listeners are replaced on every bind, with the same reflective call and
     * error handling as the other rows.
     */
    View getViewPostAuctionTwoButtons(int position, View convertView) {
        PostAuctionItemActivity.TableCellViewItem item = (PostAuctionItemActivity.TableCellViewItem)getItem(position);
        PostAuctionTwoButtonsHolder holder;
        View vi = convertView;
        if (vi == null) {
            vi = inflateWithRetry(activity, TAG + ".getViewPostAuctionTwoButtons", R.layout.post_auction_item_two_buttons, null);
            holder = new PostAuctionTwoButtonsHolder();
            holder.btn1 = (Button) vi.findViewById(R.id.button_one);
            holder.btn2 = (Button) vi.findViewById(R.id.button_two);
            vi.setTag(holder);
        }
        else {
            holder = (PostAuctionTwoButtonsHolder) vi.getTag();
        }
        holder.btn1.setText(item.model.get("button1"));
        holder.btn2.setText(item.model.get("button2"));

        holder.btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideKeyboard(v);
                try{
                    activity.getClass().getMethod(item.model.get("selector1")).invoke(activity);
                }catch(Exception e){    e.printStackTrace();    }
            }
        });
        holder.btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideKeyboard(v);
                try{
                    activity.getClass().getMethod(item.model.get("selector2")).invoke(activity);
                }catch(Exception e){    e.printStackTrace();    }
            }
        });
        return vi;
    }

    /**
     * A secondary button with optional margins, handled as in the text-view row. It is enabled
     * only when the model has a selector, so a cell without one shows a button that cannot be
     * pressed.
     */
    View getViewPostAuctionSubduedButton(int position, final View convertView) {
        PostAuctionItemActivity.TableCellViewItem item = (PostAuctionItemActivity.TableCellViewItem)getItem(position);
        PostAuctionOneButtonHolder holder;
        View vi = convertView;
        if (vi == null) {
            vi = inflateWithRetry(this.activity, TAG + ".getViewPostAuctionSubduedButton", R.layout.post_auction_item_subdued_button, null);
            holder = new PostAuctionOneButtonHolder();
            holder.btn = (Button) vi.findViewById(R.id.button_one);
            vi.setTag(holder);
        }
        else {
            holder =(PostAuctionOneButtonHolder) vi.getTag();
        }
        int[] margins = item.margins.get("margins");
        if(margins != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margins[0], margins[1], margins[2], margins[3]);
            holder.btn.setLayoutParams(layoutParams);
        }
        holder.btn.setText(item.model.get("button"));
        holder.btn.setEnabled(item.model.get("selector") != null);
        holder.btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideKeyboard(v);
                try{
                    activity.getClass().getMethod(item.model.get("selector")).invoke(activity);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });


        return vi;
    }
    static class PostAuctionFeedbackHolder {
        ImageView infoIcon;
        TextView infoText;
        ImageView avatar;
        TextView login;
        TextView timeStamp;
        TextView feedback;
    }

    /**
     * Feedback row: icon, caption, login, time, avatar and the feedback text with a colored rating
     * prefix. The rating description is mapped through FeedbackRating.getRatingFromDescription.
     * Anything that is neither POSITIVE nor NEGATIVE, including an unrecognised description, is
     * shown as neutral in gray.
     */
    View getViewPostAuctionFeedback(int position, View convertView) {
        PostAuctionItemActivity.TableCellViewItem item = (PostAuctionItemActivity.TableCellViewItem)getItem(position);
        PostAuctionFeedbackHolder holder;
        View vi = convertView;
        if (vi == null) {
            vi = inflateWithRetry(this.activity, TAG + ".getViewPostAuctionFeedback", R.layout.post_auction_item_feedback, null);
            holder = new PostAuctionFeedbackHolder();
            holder.infoIcon = (ImageView) vi.findViewById(R.id.info_icon);
            holder.infoText = (TextView) vi.findViewById(R.id.info_text);
            holder.avatar = (ImageView) vi.findViewById(R.id.feedback_avatar);
            holder.login = (TextView) vi.findViewById(R.id.feedback_login);
            holder.feedback = (TextView) vi.findViewById(R.id.feedback);
            holder.timeStamp = (TextView) vi.findViewById(R.id.feedback_created);
            vi.setTag(holder);
        }
        else {
            holder =(PostAuctionFeedbackHolder) vi.getTag();
        }
        try {
            holder.infoIcon.setImageResource(getImageResourceFromIconType(item.model.get("icon")));
        }
        catch(Throwable ex)
        {
            if (ex instanceof OutOfMemoryError) {
                baseOutOfMemoryHandler(activity, TAG + ".getViewPostAuctionFeedback.icon");
            }
        }
        holder.infoText.setText(item.model.get("text"));
        holder.login.setText(item.model.get("login"));
        holder.timeStamp.setText(item.model.get("time"));

        String prefix;
        FeedbackData.FeedbackRating rating = FeedbackData.FeedbackRating.getRatingFromDescription(item.model.get("rating"));
        if(rating == FeedbackData.FeedbackRating.POSITIVE) {
            prefix = activity.getString(R.string.positive) + ": ";
        }
        else if (rating == FeedbackData.FeedbackRating.NEGATIVE){
            prefix = activity.getString(R.string.negative) + ": ";
        }
        else {
            prefix = activity.getString(R.string.neutral) + ": ";
        }

        int color = R.color.gray;
        if(rating == FeedbackData.FeedbackRating.POSITIVE) {
            color = R.color.green;
        }
        else if (rating == FeedbackData.FeedbackRating.NEGATIVE){
            color = R.color.red;
        }


        // The color span covers only the prefix. For example, with a 10-character prefix,
        // characters 0 to 9 take the rating color and the feedback text after them keeps the
        // view's own color.
        SpannableString spanStr = new SpannableString(prefix + item.model.get("feedback"));
        spanStr.setSpan(
                new ForegroundColorSpan(activity.getResources().getColor(color)),
                0,
                prefix.length(),
                0);
        holder.feedback.setText(spanStr);

        // The avatar URL is passed through getImageUrlWithSize with user_avatar_size for both
        // sides and the "c" argument. default_avatar50x50 is given to the loader as the image to
        // show in its place. Load errors are swallowed, and an OutOfMemoryError is also reported.
        if(item.model.get("avatar")!= null) {
            try {
                imageLoader.DisplayImage(GardetraUtils.getImageUrlWithSize(item.model.get("avatar"),
                                activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size),
                                activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size), "c"),
                        holder.avatar, R.drawable.default_avatar50x50);
            } catch (Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    baseOutOfMemoryHandler(activity, TAG + ".getViewPostAuctionFeedback.avatar");
                }
            }
        }
        return vi;
    }

    static class PostAuctionRefundHolder {
        ImageView avatar;
        TextView login;
        TextView reason;
        TextView timeStamp;
        TextView message;
    }

    /**
     * Refund row showing who asked, when, the message and an optional reason. The reason view is
     * hidden when the model has no reason. The avatar loads in the same way as in the feedback
     * row.
     */
    View getViewPostAuctionRefund(int position, View convertView) {
        PostAuctionItemActivity.TableCellViewItem item = (PostAuctionItemActivity.TableCellViewItem)getItem(position);
        PostAuctionRefundHolder holder;
        View vi = convertView;
        if (vi == null) {
            vi = inflateWithRetry(this.activity, TAG + ".getViewPostAuctionRefund", R.layout.post_auction_item_refund, null);
            holder = new PostAuctionRefundHolder();
            holder.avatar = (ImageView) vi.findViewById(R.id.img_avatar);
            holder.login = (TextView) vi.findViewById(R.id.txt_login);
            holder.reason = (TextView) vi.findViewById(R.id.txt_reason);
            holder.message = (TextView) vi.findViewById(R.id.txt_message);
            holder.timeStamp = (TextView) vi.findViewById(R.id.txt_created);
            vi.setTag(holder);
        }
        else {
            holder =(PostAuctionRefundHolder) vi.getTag();
        }

        holder.login.setText(item.model.get("login"));
        holder.timeStamp.setText(item.model.get("time"));
        holder.message.setText(item.model.get("message"));
        if ( item.model.get("reason") != null) {
            holder.reason.setVisibility(View.VISIBLE);
            holder.reason.setText(item.model.get("reason"));
        } else {
            holder.reason.setVisibility(View.GONE);
        }

        if (item.model.get("avatar") != null) {

            try {
                imageLoader.DisplayImage(GardetraUtils.getImageUrlWithSize(item.model.get("avatar"),
                                activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size),
                                activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size), "c"),
                        holder.avatar, R.drawable.default_avatar50x50);
            } catch (Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    baseOutOfMemoryHandler(activity, TAG + ".getViewPostAuctionRefund");
                }
            }
        }

        return vi;
    }

    /**
     * Section header above the messages. Its icon and title are fixed strings and drawables, and
     * they are set again on every call.
     */
    View getViewPostAuctionMessageHeader(int position, View convertView) {
        if (convertView == null) {
            convertView = inflateWithRetry(this.activity, TAG + ".getViewPostAuctionMessageHeader", R.layout.comment_header, null);
        }

        TextView headerTitle = (TextView) convertView.findViewById(R.id.header_title);
        headerTitle.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.blue_icon_messages),null,null,null);
        headerTitle.setText(activity.getString(R.string.auction_messages));
        return convertView;
    }

    /**
     * Winner and seller activity rows share one builder and holder and differ only in layout. Both
     * layouts must contain every id that the holder looks up.
     */
    View getViewPostAuctionActivityWinner(int position, View convertView) {
        return getViewPostAuctionActivity(position, convertView, R.layout.activity_data_buyer);
    }

    View getViewPostAuctionActivitySeller(int position, View convertView) {
        return getViewPostAuctionActivity(position, convertView, R.layout.activity_data_seller);
    }
    /**
     * Views of an activity or message row. renderViewForMessage and renderViewForActivity use the
     * same fields, and each resets what the other may have changed on a recycled view.
     */
    static class ActivityItemHolder {
        TextView txtLogin;
        TextView txtMessage;
        ImageView chevron;
        TextView txtDetail1;
        TextView txtDetail2;
        TextView txtTimeStamp;
        ImageView avatar;
        FrameLayout imgFrame;
        RelativeLayout contentView;
    }
    /**
     * Resolves the cell's "index" entry into the activity's generic message array, then renders
     * it. isExpanded is true only when the entry is exactly "true"; a missing entry means
     * collapsed. After that it applies the bottom or middle background and re-applies padding.
     */
    View getViewPostAuctionActivity(int position, View convertView, int layout) {
        ActivityItemHolder holder;
        if (convertView == null) {
            convertView = inflateWithRetry(activity, TAG + ".getViewPostAuctionActivity", layout, null);
            holder = new ActivityItemHolder();
            holder.contentView = (RelativeLayout)convertView.findViewById(R.id.content_view);
            holder.imgFrame = (FrameLayout)convertView.findViewById(R.id.activity_avatar_frame);
            holder.avatar = (ImageView)convertView.findViewById(R.id.activity_avatar);
            holder.txtLogin = (TextView)convertView.findViewById(R.id.login);
            holder.txtMessage = (TextView)convertView.findViewById(R.id.activity);
            holder.txtDetail1 = (TextView)convertView.findViewById(R.id.details1);
            holder.txtDetail2 = (TextView)convertView.findViewById(R.id.details2);
            holder.txtTimeStamp = (TextView)convertView.findViewById(R.id.activity_created);
            holder.chevron = (ImageView)convertView.findViewById(R.id.chevron);
            convertView.setTag(holder);
        }
        else {
            holder = (ActivityItemHolder) convertView.getTag();
        }

        PostAuctionItemActivity.TableCellViewItem item = (PostAuctionItemActivity.TableCellViewItem)getItem(position);
        int index = Integer.parseInt(item.model.get("index"));
        final GenericMessageData message = activity.postAuction.getActivities().getGenericMessageData()[index];

        boolean isExpanded = item.model.get("isExpanded") != null && item.model.get("isExpanded").equals("true");
        renderViewForGenericMessage(holder, message, isExpanded);

        if(item.model!=null && item.model.get("last_item") != null){
            holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
        }
        else {
            holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
        }

        int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
        holder.contentView.setPadding(padding,padding,padding,padding);

        return convertView;
    }

    /**
     * Picks the renderer by the runtime type of the wrapped object: MessageData goes to the
     * user-message layout and ActivityData to the activity layout.
     */
    void renderViewForGenericMessage(ActivityItemHolder holder, final GenericMessageData message, boolean isExpanded) {
        Object obj = message.object;
        if (obj instanceof MessageData) {
            renderViewForMessage(holder, (MessageData)obj);
        } else if (obj instanceof ActivityData) {
            renderViewForActivity(holder, (ActivityData) obj, isExpanded);
        }
    }

    /**
     * User message. The avatar frame is given the full avatar height again, because activity rows
     * shrink it. The avatar is shown, and the login is shown only when non-empty.
     */
    void renderViewForMessage(ActivityItemHolder holder, final MessageData message) {
        // Clears any expand or tracking click that an activity row left on this recycled view.
        holder.contentView.setOnClickListener(null);
        ViewGroup.LayoutParams lp = holder.imgFrame.getLayoutParams();
        if (lp != null) {
            lp.height = activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size);
            holder.imgFrame.setLayoutParams(lp);
        }
        holder.avatar.setVisibility(View.VISIBLE);
        if (!message.isMessagerModerator) {
            // open the sender's profile unless the sender is a moderator
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.viewUserProfile(message.messagerLogin, message.messagerId);
                }
            });
        } else {
            // remove handler
            holder.avatar.setOnClickListener(null);
        }

        try {
            imageLoader.DisplayImage(GardetraUtils.get100x100cUrl(message.messagerThumbUrl), holder.avatar, R.drawable.default_avatar50x50);
        }
        catch(Throwable ex)
        {
            if (ex instanceof OutOfMemoryError) {
                baseOutOfMemoryHandler(activity, TAG + ".renderViewForMessage");
            }
        }

        if (message.messagerLogin!=null && message.messagerLogin.length()>0) {
            holder.txtLogin.setVisibility(View.VISIBLE);
            holder.txtLogin.setText(message.messagerLogin);
        } else {
            holder.txtLogin.setVisibility(View.GONE);
        }
        // For HTML messages, \n or \r\n is turned into <br> before parsing, because Html.fromHtml
        // drops raw line breaks. For example, "a\r\nb" becomes "a<br>b". LinkMovementMethod makes
        // links tappable. Plain messages clear the movement method so a reused row loses link
        // handling.
        if (message.format.equalsIgnoreCase("html")) {
            String tmp = message.message.replaceAll("(\r)?\n","<br>");
            Spanned attrString = Html.fromHtml(tmp);
            holder.txtMessage.setText(attrString);
            holder.txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            holder.txtMessage.setText(message.message);
            holder.txtMessage.setMovementMethod(null);
        }
        // Message text is always dark gray, undoing the teal that expandable activity rows use.
        // Details and chevron are hidden because messages have none.
        holder.txtMessage.setTextColor(activity.getResources().getColor(R.color.darkgray));
        holder.txtTimeStamp.setText(message.getDateString());
        holder.txtDetail1.setVisibility(View.GONE);
        holder.txtDetail2.setVisibility(View.GONE);
        holder.chevron.setVisibility(View.GONE);
    }

    /**
     * Hides both detail lines and the chevron. Both the activity render and the expand step start
     * from this state, and each then shows only what applies.
     */
    void collapseActivityView(ActivityItemHolder holder) {
        holder.txtDetail1.setVisibility(View.GONE);
        holder.txtDetail2.setVisibility(View.GONE);
        holder.chevron.setVisibility(View.GONE);
    }

    /**
     * Fills detail lines from the activity subtype: buyer shipping gives name and address, seller
     * meetup gives address and description, and tracking gives carrier and confirmation number.
     * Empty or null details stay hidden. A tracking entry with a non-empty carrierLink also gets a
     * chevron and a row click that opens WebViewActivity with the link as the "url" extra.
     */
    void expandActivityView(ActivityItemHolder holder, final ActivityData message) {
        // reset the click handler; a tracking link may set it again below
        holder.contentView.setOnClickListener(null);
        collapseActivityView(holder);
        String detail1 = null;
        String detail2 = null;
        if (message instanceof ActivityBuyerShippingData) {
            detail1 = ((ActivityBuyerShippingData)message).name;
            detail2 = ((ActivityBuyerShippingData)message).address;
        } else if (message instanceof ActivitySellerMeetupData) {
            detail1 = ((ActivitySellerMeetupData)message).address;
            detail2 = ((ActivitySellerMeetupData)message).description;
        } else if (message instanceof ActivityTrackingData) {
            detail1 = ((ActivityTrackingData)message).carrier;
            detail2 = ((ActivityTrackingData)message).confirmationNumber;
            String carrierLink = ((ActivityTrackingData)message).carrierLink;
            if (carrierLink != null && carrierLink.length()>0) {
                holder.chevron.setVisibility(View.VISIBLE);
                holder.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), WebViewActivity.class);
                        intent.putExtra("url", ((ActivityTrackingData)message).carrierLink);
                        v.getContext().startActivity(intent);
                    }
                });
            }
        }
        if (detail1!=null && detail1.length()>0) {
            holder.txtDetail1.setText(detail1);
            holder.txtDetail1.setVisibility(View.VISIBLE);
        }
        if (detail2!=null && detail2.length()>0) {
            holder.txtDetail2.setText(detail2);
            holder.txtDetail2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * System activity. The avatar frame is shrunk to 1 pixel, the avatar is made invisible and the
     * login is hidden, leaving text and time. Expandable entries are teal. While collapsed, a tap
     * passes this ActivityData to activity.toggleActivity. When expanded, the only row click is
     * the tracking link set by expandActivityView.
     */
    void renderViewForActivity(ActivityItemHolder holder, final ActivityData message, boolean isExpanded) {
        ViewGroup.LayoutParams lp = holder.imgFrame.getLayoutParams();
        if (lp != null) {
            lp.height = 1;
            holder.imgFrame.setLayoutParams(lp);
        }
        holder.avatar.setVisibility(View.INVISIBLE);
        holder.txtLogin.setVisibility(View.GONE);
        holder.txtMessage.setText(message.text);
        holder.txtTimeStamp.setText(message.getDateString());

        collapseActivityView(holder);

        if (canExpandActivity(message)) {
            holder.txtMessage.setTextColor(activity.getResources().getColor(R.color.teal_blue));
            if (isExpanded) {
                expandActivityView(holder, message);
            } else {
                holder.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.toggleActivity(message);
                    }
                });
            }
        } else {
            // Entries that cannot expand are dark gray and get no click, so a recycled teal row
            // does not stay tappable.
            holder.txtMessage.setTextColor(activity.getResources().getColor(R.color.darkgray));
            holder.contentView.setOnClickListener(null);
        }
    }

    /**
     * True when at least one of the two detail strings is non-null and non-empty. It reads the
     * same subtype fields as expandActivityView, so the two methods must change together. For
     * example, tracking data with carrier "" and confirmation number "123" can expand, while an
     * ActivityData of any other subtype never can.
     */
    private boolean canExpandActivity(ActivityData message) {
        String expand1 = null;
        String expand2 = null;
        if (message instanceof ActivityBuyerShippingData) {
            expand1 = ((ActivityBuyerShippingData) message).name;
            expand2 = ((ActivityBuyerShippingData) message).address;
        } else if (message instanceof ActivitySellerMeetupData) {
            expand1 = ((ActivitySellerMeetupData) message).address;
            expand2 = ((ActivitySellerMeetupData) message).description;
        } else if (message instanceof ActivityTrackingData) {
            expand1 = ((ActivityTrackingData) message).carrier;
            expand2 = ((ActivityTrackingData) message).confirmationNumber;
        }

        return (expand1 != null && expand1.length() > 0) || (expand2 != null && expand2.length() > 0);
    }

    /**
     * Holder for the load-more row: its background container and its button.
     */
    static class MoreMessagesItemHolder {
        RelativeLayout contentView;
        Button btnMoreMessages;
    }

    /**
     * The button label is see_all_messages with activitiesCount substituted as a string. For
     * example, a count of 12 places "12" into the format. The background and padding follow
     * last_item, as in the other list rows.
     */
    View getViewPostAuctionMessageLoadMore(int position, View convertView) {
        PostAuctionItemActivity.TableCellViewItem item = (PostAuctionItemActivity.TableCellViewItem)getItem(position);
        MoreMessagesItemHolder holder;
        if (convertView == null) {
            convertView = inflateWithRetry(activity, TAG + "getViewMoreMessages", R.layout.comment_more, null);
            holder = new MoreMessagesItemHolder();
            holder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
            holder.btnMoreMessages = (Button) convertView.findViewById(R.id.button_more_comments);
            convertView.setTag(holder);
        }
        else {
            holder = (MoreMessagesItemHolder) convertView.getTag();
        }

        holder.btnMoreMessages.setText(String.format(activity.getString(R.string.see_all_messages), activity.postAuction.activitiesCount+""));
        holder.btnMoreMessages.setOnClickListener(onClickMoreMessages);

        if(item.model!=null && item.model.get("last_item") != null){
            holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
        }
        else {
            holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
        }

        int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
        holder.contentView.setPadding(padding,padding,padding,padding);
        return convertView;
    }

    /**
     * One listener instance shared by every load-more row. It hides the keyboard and then asks the
     * activity to load more messages.
     */
    View.OnClickListener onClickMoreMessages = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.hideKeyboard(v);
            activity.loadMoreMessages();
        }
    };

    static class PostMessageItemHolder {
        RelativeLayout contentView;
        Button btnPostMessage;
    }

    /**
     * The send-message button's listener and label never change, so they are set only at
     * inflation. Only the background and padding depend on the cell.
     */
    View getViewPostAuctionMessageFooter(int position, View convertView) {
        PostAuctionItemActivity.TableCellViewItem item = (PostAuctionItemActivity.TableCellViewItem)getItem(position);
        PostMessageItemHolder holder;
        if (convertView == null) {
            convertView = inflateWithRetry(activity, TAG + ".getViewPostAuctionMessageFooter", R.layout.grouped_cell_textbutton, null);
            holder = new PostMessageItemHolder();
            holder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
            holder.btnPostMessage = (Button) convertView.findViewById(R.id.text_button);
            holder.btnPostMessage.setOnClickListener(onClickPostMessage);
            holder.btnPostMessage.setText(activity.getString(R.string.send_message));
            convertView.setTag(holder);
        }
        else {
            holder = (PostMessageItemHolder) convertView.getTag();
        }
        if(item.model!=null && item.model.get("last_item") != null) {
            holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
        } else {
            holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
        }

        int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
        holder.contentView.setPadding(padding,padding,padding,padding);
        return convertView;
    }

    static class NoMessagesItemHolder {
        RelativeLayout contentView;
        TextView text;
    }

    /**
     * Centered notice row. The minimum height comes from list_cell_min_height. addRule with 0
     * removes the ALIGN_PARENT_LEFT rule from the layout before CENTER_IN_PARENT is added. The
     * text and its dark gray color are set when the view is inflated.
     */
    View getViewNoOrDisabledMessages(int position, View convertView) {
        PostAuctionItemActivity.TableCellViewItem item = (PostAuctionItemActivity.TableCellViewItem)getItem(position);
        NoMessagesItemHolder holder;
        if (convertView == null) {
            convertView = inflateWithRetry(activity, TAG + ".getViewNoOrDisabledMessages", R.layout.grouped_cell_text, null);
            holder = new NoMessagesItemHolder();
            holder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
            holder.text = (TextView) convertView.findViewById(R.id.cell_text);
            holder.text.setText(item.model.get("text"));
            holder.text.setMinHeight(activity.getResources().getDimensionPixelSize(R.dimen.list_cell_min_height));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.text.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            holder.text.setLayoutParams(layoutParams);
            holder.text.setTextColor(activity.getResources().getColor(R.color.darkgray));
            convertView.setTag(holder);
        }
        else {
            holder = (NoMessagesItemHolder) convertView.getTag();
        }
        if(item.model!=null && item.model.get("last_item") != null) {
            holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
        } else {
            holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
        }

        int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
        holder.contentView.setPadding(padding,padding,padding,padding);
        return convertView;
    }

    /**
     * Shared by every send-message footer. It hides the keyboard before asking the activity to
     * post a message.
     */
    View.OnClickListener onClickPostMessage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.hideKeyboard(v);
            activity.postMessage();
        }
    };

    /**
     * Relist click: hides the keyboard, then calls activity.relistAuction.
     */
    View.OnClickListener onClickRelistAuction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.hideKeyboard(v);
            activity.relistAuction();
        }
    };
    /**
     * The relist button takes nothing from the model. Its background, label and listener are set
     * once at inflation, and a recycled view is returned unchanged.
     */
    View getViewAuctionRelistButton(int position, View convertView) {
        if (convertView == null) {
            convertView = inflateWithRetry(this.activity, TAG + ".getViewAuctionRelistButton", R.layout.generic_cell_button, null);
            Button cellButton = (Button) convertView.findViewById(R.id.cell_button);
            cellButton.setBackgroundResource(R.drawable.action_button);
            cellButton.setText(activity.getString(R.string.relist));
            cellButton.setOnClickListener(onClickRelistAuction);
        }
        return convertView;
    }

    /**
     * Set on the whole header row at inflation, so a tap anywhere in it opens the auction details.
     */
    View.OnClickListener onClickAuctionDetails = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.viewAuctionDetails();
        }
    };
    /**
     * Opens the seller's profile using the login and id on activity.item, not the login shown in
     * the row.
     */
    View.OnClickListener onClickSellerInfo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.viewUserProfile(activity.item.sellerLogin, activity.item.sellerId);
        }
    };
    /**
     * Opens the profile of the bidder recorded on activity.item, using bidderLogin and bidderId.
     */
    View.OnClickListener onClickWinnerInfo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.viewUserProfile(activity.item.bidderLogin, activity.item.bidderId);
        }
    };


    /**
     * One shared instance, attached by setOnClickListener below to shipping-label rows. It asks
     * the activity to show the label web view.
     */
    private View.OnClickListener mShippingLabelWebViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.showLabelWebView();
        }
    };
    /**
     * Used only by the shipping-label row. It puts the label web view listener on either the whole
     * row or its content view.
     */
    private void setOnClickListener(View view){
        view.setOnClickListener(mShippingLabelWebViewListener);
    }
}
