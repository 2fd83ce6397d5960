/*
 * Builds the invite-friends screen as a list whose rows come from the activity's tableviewModel;
 * only the top row type has a real layout, and every other type becomes an empty footer. The top
 * row shows the invite code, a header and benefit text built from the activity's referrer and
 * referee amounts, and three share icons. Each share icon carries an Integer option id in its tag,
 * and one shared listener passes that id to the activity's onClickShare. The middle icon's option
 * is picked at bind time from what the device can handle and is also reported to the activity.
 */
package com.gardetra.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.InviteFriendsActivity;
import com.gardetra.android.utils.GardetraUtils;

public class InviteFriendsAdapter extends GardetraBaseAdapter {

    private final static String TAG = InviteFriendsAdapter.class.getSimpleName();

    /**
     * Supplies the rows, the amounts and the share checks, and receives every click.
     */
    InviteFriendsActivity activity;

    static class InviteTopHolder {
        ImageView image;
        TextView benefitsDesc;
        TextView header;
        ImageView shareFb;
        ImageView shareSelective;
        ImageView shareMore;
        TextView inviteCode;
        RelativeLayout codeContainer;
    }

    public InviteFriendsAdapter(InviteFriendsActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return (activity.tableviewModel == null) ? 0 : activity.tableviewModel.size();
    }

    @Override
    public Object getItem(int position) {
        return (position < getCount()) ? activity.tableviewModel.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Ordinal of the entry's enum type, or -1 past the end; getView sends -1, and any type
        // without a case, to the footer.
        return (position < getCount()) ? activity.tableviewModel.get(position).type.ordinal() : -1;
    }

    @Override
    public int getViewTypeCount() {
        // Covers every ordinal getItemViewType can return, so a recycled view always matches its
        // row type.
        return InviteFriendsActivity.TableCellViewType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewTypeIdx = getItemViewType(position);
        InviteFriendsActivity.TableCellViewType[] viewTypeArray = InviteFriendsActivity.TableCellViewType.values();
        if((viewTypeIdx < viewTypeArray.length) && (viewTypeIdx >= 0)) {
            switch(viewTypeArray[viewTypeIdx]) {
                case VIEW_TYPE_TOP:
                    return getViewTop(position, convertView);
            }
        }

        return getViewUnknownType(position, convertView);
    }

    View getViewTop(int position, View convertView) {
        InviteTopHolder topHolder;
        // Child views are looked up once and cached on the tag; every bind after this resets text,
        // tags and listeners.
        if(convertView == null) {
            convertView = inflateWithRetry(activity, TAG + ".getViewTop", R.layout.invite_friends_top, null);
            topHolder = new InviteTopHolder();
            topHolder.image = (ImageView)convertView.findViewById(R.id.invite_image);
            topHolder.benefitsDesc = (TextView)convertView.findViewById(R.id.invite_text);
            topHolder.header = (TextView)convertView.findViewById(R.id.invite_title);
            topHolder.shareFb = (ImageView)convertView.findViewById(R.id.fb_share_icon);
            topHolder.shareMore = (ImageView)convertView.findViewById(R.id.more_share_icon);
            topHolder.shareSelective = (ImageView)convertView.findViewById(R.id.selective_share_icon);
            topHolder.inviteCode = (TextView)convertView.findViewById(R.id.invite_code);
            topHolder.codeContainer = (RelativeLayout) convertView.findViewById(R.id.invite_code_container);
            convertView.setTag(topHolder);
        } else {
            topHolder = (InviteTopHolder)convertView.getTag();
        }
        InviteFriendsActivity.TableCellViewItem viewItem = (InviteFriendsActivity.TableCellViewItem)getItem(position);

        String inviteCode = viewItem.model.get("invite_code");
        // Without an invite_code entry the field is left alone, so it keeps the layout's text or,
        // on a recycled view, the code it showed before.
        if (inviteCode != null) {
            topHolder.inviteCode.setText(inviteCode);
        }

        String referrerAmountStr = GardetraUtils.moneyToNumberWithCurrencyString(activity.getReferrerAmount());
        String refereeAmountStr = GardetraUtils.moneyToNumberWithCurrencyString(activity.getRefereeAmount());
        // The referrer amount is used twice: in the header, where an amount string S gives "GET
        // S!", and as the first argument of the benefits text, whose second argument is the
        // referee amount.
        String getAmountStr = String.format("%s", referrerAmountStr);
        String headerMsg = String.format("GET %s!", referrerAmountStr);
        topHolder.header.setText(headerMsg);
        String benefitsMsg = String.format(activity.getString(R.string.get_credits_for_every_friend), getAmountStr, refereeAmountStr);
        topHolder.image.setImageResource(R.drawable.goals_credits);
        
        topHolder.benefitsDesc.setText(benefitsMsg);
        // Share option ids passed to the activity: 0 = Facebook, 2 = more apps
        topHolder.shareFb.setTag(Integer.valueOf(0));
        topHolder.shareMore.setTag(Integer.valueOf(2));
        topHolder.shareFb.setOnClickListener(mShareOnClickListener);
        topHolder.shareSelective.setOnClickListener(mShareOnClickListener);
        topHolder.shareMore.setOnClickListener(mShareOnClickListener);
        // A tap anywhere in the code container, not only on the code text, asks the activity to
        // copy the code.
        topHolder.codeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                activity.copyToClipboardOnClick();
            }
        });

        // Runs on every bind, so the icon and option follow what the device can handle each time
        // the row is rebound.
        setupSelectiveShareOption(topHolder.shareSelective);

        return convertView;
    }

    /**
     * Checks channels in a fixed order and takes the first available: SMS when an SMS intent
     * resolves (option 1), then two specific installed app packages (options 5 and 4), and email
     * (option 3) otherwise. The same id goes into the icon's tag for the click listener and to the
     * activity.
     */
    private void setupSelectiveShareOption(ImageView shareSelective) {
        int option;
        if(activity.canResolveSMSIntent()) {
            shareSelective.setImageResource(R.drawable.share_sms);
            option = 1;
        } else if(activity.verifySharingApp("com.facebook.orca")) {
            shareSelective.setImageResource(R.drawable.share_messenger);
            option = 5;
        } else if(activity.verifySharingApp("com.google.android.apps.plus")) {
            shareSelective.setImageResource(R.drawable.share_gplus);
            option = 4;
        } else {
            shareSelective.setImageResource(R.drawable.share_email);
            option = 3;
        }
        shareSelective.setTag(Integer.valueOf(option));
        activity.setSelectiveSharingOption(option);
    }

    /**
     * One listener serves all three icons and reads the option from the clicked view's tag, so
     * each icon needs an Integer tag before it can be tapped.
     */
    View.OnClickListener mShareOnClickListener = new View.OnClickListener() {
       @Override
       public void onClick(View v) {
           activity.onClickShare((Integer)v.getTag());
       }
    };
    
    /**
     * Blank spacer for any row type without its own layout; nothing is bound, so a recycled view
     * is returned unchanged.
     */
    View getViewUnknownType(int position, View convertView) {
        if(convertView == null) {
            convertView = inflateWithRetry(activity, TAG + ".getViewUnknownType", R.layout.space_footer, null);
        }

        return convertView;
    }
}
