/*
 * Runs the invite-friends screen. onCreate builds the list, records which of two optional sharing
 * packages are installed, and requests referral info from GardetraRestClient. inviteFriendsHandler
 * stores the returned ReferralInfo and its two amounts, then builds a one-row model holding the
 * invite code. The public actions (copyToClipboardOnClick, onClickShare, shareMoreOptions via
 * INVITE_MORE) read share content from mReferralInfo's sharing map. They depend on that request
 * having succeeded. setSelectiveSharingOption records which option is active, so shareMoreOptions
 * can leave that target out of its chooser.
 */
package com.gardetra.android.application;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.InviteFriendsAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.model.Money;
import com.gardetra.api.model.referral.DefaultShareContent;
import com.gardetra.api.model.referral.EmailShareContent;
import com.gardetra.api.model.referral.FbShareContent;
import com.gardetra.api.model.referral.ReferralInfo;
import com.gardetra.api.model.referral.SmsShareContent;
import com.gardetra.api.model.referral.TwitterShareContent;
import com.sromku.simple.fb.SimpleFacebook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteFriendsActivity extends GardetraBaseActivity {
    private static final String TAG = InviteFriendsActivity.class.getSimpleName();

    public static final String FB_PKG_NAME = "com.facebook.katana";
    public static final String FB_MSG_PKG_NAME = "com.facebook.orca";
    public static final String ANDROID_MMS_PKG_NAME = "com.android.mms";
    public static final String GMAIL_PKG_NAME = "com.google.android.gm";
    public static final String TWITTER_PKG_NAME = "com.twitter.android";
    public static final String GOOGLE_PLUS_PKG_NAME = "com.google.android.apps.plus";

    /**
     * Option indices used by onClickShare's switch and stored in mSelectiveSharingOption;
     * INVITE_FACEBOOK (0) is also the option until one is set.
     */
    public static final int INVITE_FACEBOOK = 0;
    public static final int INVITE_SMS = 1;
    public static final int INVITE_MORE = 2;
    public static final int INVITE_EMAIL = 3;
    public static final int INVITE_GPLUS = 4;
    public static final int INVITE_FB_MSG = 5;

    /**
     * Filled once in onCreate with the FB_MSG_PKG_NAME and GOOGLE_PLUS_PKG_NAME packages if
     * installed; verifySharingApp only tests membership, so repeated entries make no difference.
     */
    private List<String> mSelectiveSharingApps = new ArrayList<String>();
    private PackageManager mPkgManager;
    private int mSelectiveSharingOption;
    /**
     * Null until inviteFriendsHandler succeeds; every method that reads the sharing map
     * dereferences it.
     */
    private ReferralInfo mReferralInfo;
    private Money mReferrerAmount;
    private Money mRefereeAmount;
    /**
     * Fetched again on each resume and handed every activity result through onAfterActivityResult.
     */
    private SimpleFacebook mSimpleFacebook;

    public static class TableCellViewItem {
        public TableCellViewType type;
        public Map<String, String> model;
    }

    public static enum TableCellViewType {
        VIEW_TYPE_TOP,
        VIEW_TYPE_CELL
    }

    public ArrayList<TableCellViewItem> tableviewModel;
    InviteFriendsAdapter adapter;
    GardetraListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View contentView = inflateSafely(TAG, R.layout.generic_list_layout, null);
        if (contentView == null) {
            finish();
            return;
        }
        drawer.addView(contentView, 0);

        // Starts empty, so the list shows nothing until referral info arrives.
        tableviewModel = new ArrayList<InviteFriendsActivity.TableCellViewItem>();
        adapter = new InviteFriendsAdapter(InviteFriendsActivity.this);
        list = (GardetraListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setDivider(null);
        mPkgManager = getPackageManager();

        initSelectiveSharingApps();
        getReferralInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Facebook sharing
        mSimpleFacebook = SimpleFacebook.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        if (list != null) {
            // Detaches the adapter before the activity is torn down.
            list.setAdapter(null);
        }
        super.onDestroy();
    }

    /**
     * The base class's activity-result hook; results are forwarded to SimpleFacebook only once
     * onResume has obtained it.
     */
    @Override
    protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSimpleFacebook != null) {
            mSimpleFacebook.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called from handleSuccess after mReferralInfo is set; the single VIEW_TYPE_TOP row carries
     * only the "invite_code" value.
     */
    public void createViewModel() {
        ArrayList<TableCellViewItem> newModel = new ArrayList<TableCellViewItem>();

        TableCellViewItem item1 = new TableCellViewItem();
        item1.type = TableCellViewType.VIEW_TYPE_TOP;
        item1.model = new HashMap<String, String>();
        item1.model.put("invite_code", mReferralInfo.getCode());
        newModel.add(item1);

        tableviewModel = newModel;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void getReferralInfo() {
        try {
            GardetraRestClient.getReferralInfo(inviteFriendsHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the "default" share text with its URL to the clipboard. The "copied" string is used
     * both as the clip label and as the toast, and a 30 ms vibration confirms the copy.
     */
    public void copyToClipboardOnClick() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        String copiedText = getString(R.string.invite_code_copied);
        String invitationText = ((DefaultShareContent) mReferralInfo.getSharingContentsMap().get("default")).getTextWithUrl();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText(copiedText, invitationText);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(InviteFriendsActivity.this, copiedText, Toast.LENGTH_LONG).show();

        vibrator.vibrate(30);
    }

    /**
     * The shared ACTION_SEND intent and the "default" content are prepared up front but used only
     * by the INVITE_GPLUS and INVITE_FB_MSG cases. Each other case reads its own sharing-map entry
     * ("facebook", "sms" or "email") cast to its content type. An index matching no case does
     * nothing.
     */
    public void onClickShare(int optionIndex) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        DefaultShareContent shareContent = (DefaultShareContent) mReferralInfo.getSharingContentsMap().get("default");

        switch (optionIndex) {
            case INVITE_FACEBOOK:
                FbShareContent fbShareContent = (FbShareContent) mReferralInfo.getSharingContentsMap().get("facebook");

                // Shares a link card built from the "facebook" entry's URL, title and description
                // through the SDK's ShareDialog.
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(fbShareContent.getUrl()))
                        .setContentTitle(fbShareContent.getTitle())
                        .setContentDescription(fbShareContent.getDesc())
                        .build();
                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.show(linkContent);
                break;

            case INVITE_SMS:
                SmsShareContent smsContent = (SmsShareContent) mReferralInfo.getSharingContentsMap().get("sms");
                Intent sharingIntent = new Intent(Intent.ACTION_VIEW);
                // An ACTION_VIEW on "sms:" opens a messaging app, with the message prefilled
                // through the "sms_body" extra.
                sharingIntent.setData(Uri.parse("sms:"));
                sharingIntent.putExtra("sms_body", smsContent.getMsg());
                startActivity(sharingIntent);
                break;

            case INVITE_EMAIL:
                EmailShareContent emailContent = (EmailShareContent) mReferralInfo.getSharingContentsMap().get("email");
                // ACTION_SENDTO with a "mailto:" URI limits the chooser to email handlers; the
                // HTML body is converted to styled text before being attached.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailContent.getSubject());
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailContent.getHtmlBody()));
                startActivity(Intent.createChooser(emailIntent, getString(R.string.share_by_email)));
                break;

            case INVITE_GPLUS:
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent.getTextWithUrl());
                // Restricts the intent to that one package; verifySharingApp reports whether it
                // was found installed.
                startSharing(shareIntent, GOOGLE_PLUS_PKG_NAME);
                break;

            case INVITE_FB_MSG:
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent.getTextWithUrl());
                startSharing(shareIntent, FB_MSG_PKG_NAME);
                break;

            case INVITE_MORE:
                shareMoreOptions();
                break;
        }
    }

    /**
     * Builds a chooser from every ACTION_SEND text handler. It always skips the FB_PKG_NAME
     * package. It also skips the app for the active option, so that app is not offered twice: the
     * MMS app under INVITE_SMS when "sms:" resolves, the messenger under INVITE_FB_MSG, the plus
     * app under INVITE_GPLUS, and mail apps under INVITE_EMAIL. Each remaining package gets one
     * intent aimed at it, carrying text chosen for that app.
     */
    private void shareMoreOptions() {
        List<Intent> targetShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
        List<String> addedApps = new ArrayList<String>();

        for (ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.packageName;
            if (packageName.equalsIgnoreCase("com.facebook.katana")
                    || (ANDROID_MMS_PKG_NAME.equalsIgnoreCase(packageName) && canResolveSMSIntent() && mSelectiveSharingOption == INVITE_SMS)
                    || (FB_MSG_PKG_NAME.equalsIgnoreCase(packageName) && mSelectiveSharingOption == INVITE_FB_MSG)
                    || (GOOGLE_PLUS_PKG_NAME.equalsIgnoreCase(packageName) && mSelectiveSharingOption == INVITE_GPLUS)
                    || ((GMAIL_PKG_NAME.equalsIgnoreCase(packageName) || packageName.contains("mail")) && mSelectiveSharingOption == INVITE_EMAIL)) {
                continue;
            }
            // queryIntentActivities can list several activities from one package; only the first
            // one found for each package is kept.
            if (!addedApps.contains(packageName)) {
                addedApps.add(packageName);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                String title = "";
                String content = "";

                // TWITTER_PKG_NAME gets the "twitter" message. Packages equal to GMAIL_PKG_NAME,
                // or whose name contains "mail", get a mailto intent with the email subject and
                // the plain text of the HTML body. All others get the "default" text with its URL.
                if (TWITTER_PKG_NAME.equalsIgnoreCase(packageName)) {
                    TwitterShareContent twitterContent = (TwitterShareContent) mReferralInfo.getSharingContentsMap().get("twitter");
                    content = twitterContent.getMsg();

                } else if (GMAIL_PKG_NAME.equalsIgnoreCase(packageName) || packageName.contains("mail")) {
                    EmailShareContent emailShareContent = (EmailShareContent) mReferralInfo.getSharingContentsMap().get("email");
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                    content = Html.fromHtml(emailShareContent.getHtmlBody()).toString();
                    title = emailShareContent.getSubject();

                } else {
                    DefaultShareContent defaultShareContent = (DefaultShareContent) mReferralInfo.getSharingContentsMap().get("default");
                    content = defaultShareContent.getTextWithUrl();
                }

                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, content);
                intent.setPackage(packageName);
                targetShareIntents.add(intent);
            }
        }

        // The first collected intent becomes the chooser's main target, and the rest are passed as
        // extra initial intents, so each app appears once with its own content.
        Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), getString(R.string.share_with));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
        startActivity(chooserIntent);
    }

    public void setSelectiveSharingOption(int optionIndex) {
        mSelectiveSharingOption = optionIndex;
    }

    private void startSharing(Intent sharingIntent, String pkgname) {
        if (pkgname != null) {
            sharingIntent.setPackage(pkgname);
        }
        startActivity(sharingIntent);
    }

    public boolean verifySharingApp(String pkgname) {
        return mSelectiveSharingApps.contains(pkgname);
    }

    /**
     * Of all ACTION_SEND text handlers, records only the FB_MSG_PKG_NAME and GOOGLE_PLUS_PKG_NAME
     * packages.
     */
    private void initSelectiveSharingApps() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        List<ResolveInfo> resInfos = mPkgManager.queryIntentActivities(shareIntent, 0);

        for (ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.packageName;
            if (packageName.equals(FB_MSG_PKG_NAME)) {
                mSelectiveSharingApps.add(FB_MSG_PKG_NAME);
            } else if (packageName.equals(GOOGLE_PLUS_PKG_NAME)) {
                mSelectiveSharingApps.add(GOOGLE_PLUS_PKG_NAME);
            }
        }
    }

    /**
     * True when some installed activity handles an ACTION_VIEW on "sms:"; shareMoreOptions uses it
     * to decide whether to skip the MMS app.
     */
    public boolean canResolveSMSIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        shareIntent.setData(Uri.parse("sms:"));

        if (shareIntent.resolveActivity(mPkgManager) != null) {
            return true;
        }
        return false;
    }

    /**
     * handleStart and handleFinish show and dismiss the progress dialog around the referral
     * request. On failure the error's title and message are shown, mReferralInfo stays null, and
     * the list stays empty.
     */
    GardetraRestClient.ReferralInfoHandler inviteFriendsHandler = new GardetraRestClient.ReferralInfoHandler() {
        @Override
        public void handleStart() {
            showProgressDialog(InviteFriendsActivity.this.getString(R.string.loading_referral_info));
        }

        @Override
        public void handleFinish() {
            dismissProgressDialog();
        }

        @Override
        public void handleSuccess(ReferralInfo mReferralInfo) {
            // The parameter shadows the field, so the field is assigned through the outer-instance
            // qualifier.
            InviteFriendsActivity.this.mReferralInfo = mReferralInfo;
            mReferrerAmount = mReferralInfo.getRefererAmount();
            mRefereeAmount = mReferralInfo.getRefereeAmount();
            createViewModel();
        }

        @Override
        public void handleFailure(RequestError requestError) {
            GardetraUtils.showTitledMessage(InviteFriendsActivity.this, requestError.getTitle(), requestError.getMessage());
        }
    };

    /**
     * Both amounts stay null until the referral request succeeds.
     */
    public Money getReferrerAmount() {
        return mReferrerAmount;
    }

    public Money getRefereeAmount() {
        return mRefereeAmount;
    }
}
