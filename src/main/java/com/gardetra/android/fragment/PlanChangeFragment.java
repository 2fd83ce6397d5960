/*
 * Shows the confirmation screen for moving an existing membership to another plan, reusing the
 * checkout layout and the plan rendering inherited from PlanCheckoutFragment. The change type,
 * target plan id and renewal date come from the fragment arguments and pick the wording for the
 * title, button, progress dialog and description: downgrade, upgrade, or a generic change for any
 * other value, including a missing one. The description depends on whether GardetraPlusManager
 * reports an active membership. Active members see the target plan, effective date and monthly
 * charge; everyone else gets an orange on-hold notice. Pressing the button shows a progress dialog
 * and asks SubscriptionActivity to change to the stored plan id.
 */
package com.gardetra.android.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.SubscriptionActivity;
import com.gardetra.android.manager.GardetraPlusManager;
import com.gardetra.android.utils.GardetraUtils;

public class PlanChangeFragment extends PlanCheckoutFragment {
	public static final String TAG = PlanChangeFragment.class.getSimpleName();
	
	private TextView mCalendarImage;
	private TextView mEffectiveDate;
	private TextView mMembershipChangeDesc;
	
	private Handler mHandler = new Handler();
	
	private String mChangeType;
	private int mPlanId;
	/**
	 * Raw renewal date from the arguments; it is formatted once and shown as the effective date.
	 */
	private String mRenewalDate;
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        setPlanImage();
		setHeaderTexts();
		setCheckMarkBenefitsDescription();
		setInBoxBenefitsDescription();
		
		// newInstance attaches the extras as arguments. A missing key leaves the plan id at 0 and
		// the strings null, and a null change type falls through to the generic change wording.
		Bundle args = getArguments();
		mPlanId = args.getInt("KEY_PLAN_ID_INTENT");
		mChangeType = args.getString("KEY_PLAN_CHANGE_TYPE_INTENT");
		mRenewalDate = args.getString("KEY_RENEWAL_DATE_INTENT");
		
		mCalendarImage = (TextView) mRootView.findViewById(R.id.calendar_image);
		mEffectiveDate = (TextView) mRootView.findViewById(R.id.effective_date);
		// The membership_fee view holds the change description, not a fee amount.
		mMembershipChangeDesc = (TextView) mRootView.findViewById(R.id.membership_fee);
		
		// The calendar is drawn as a text glyph, so the TextView needs the icon font before
		// initViewsForPlanChange sets its text.
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fontawesome-webfont.ttf");
		mCalendarImage.setTypeface(font);
			
		initViewsForPlanChange();
    }
	
	@Override
	protected void setupListeners() {
		// The base onCreateView calls this before onActivityCreated reads the arguments. That
		// works because mChangeType and mPlanId are read when the button is clicked, not when the
		// listener is attached.
		mCheckoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast assumes the fragment is always hosted by SubscriptionActivity.
				final SubscriptionActivity tempActivity = (SubscriptionActivity)getActivity();
				if("PLAN_CHANGE_DOWNGRADE".equals(mChangeType)) {
					tempActivity.showProgressDialog(getString(R.string.downgrading_membership));
				} else if("PLAN_CHANGE_UPGRADE".equals(mChangeType)) {
					tempActivity.showProgressDialog(getString(R.string.upgrading_membership));
				} else {
					tempActivity.showProgressDialog(getString(R.string.changing_membership));
				}
				
				tempActivity.changePlan(mPlanId);
			}
		});
	}
	
	private void initViewsForPlanChange() {
		String upDowngradeBtnText;
		String upDowngradeDesc;
		
		if("PLAN_CHANGE_DOWNGRADE".equals(mChangeType)) {
			upDowngradeBtnText = getString(R.string.downgrade_membership);
			upDowngradeDesc= getString(R.string.downgrade);
		} else if("PLAN_CHANGE_UPGRADE".equals(mChangeType)) {
			upDowngradeBtnText = getString(R.string.upgrade_membership);
			upDowngradeDesc= getString(R.string.upgrade);
		}else{
			upDowngradeBtnText = getString(R.string.change_membership);
			upDowngradeDesc= getString(R.string.change);
		}
		
		mUpDowngradeTv.setText(upDowngradeBtnText);
		mCheckoutBtn.setText(upDowngradeBtnText);
		
		mCalendarImage.setText(getString(R.string.fa_icon_calendar));
		
		// effectiveDate is reused in the active-member description below.
		String effectiveDate = GardetraUtils.formatDate(mRenewalDate, true);
		String convertedEffectiveDate = getString(R.string.effective) + " " + effectiveDate;
		mEffectiveDate.setText(convertedEffectiveDate);
		
		String membershipChangeDescStr;
		
		// Active text reads as membership_change, the change word, to, the plan name, on, the
		// date, and then membership_charge with the plan cost substituted for its format argument.
		if(GardetraPlusManager.getInstance().isActive()) { // Active membership
			membershipChangeDescStr = getString(R.string.membership_change) + " " + upDowngradeDesc + " " + getString(R.string.to) + " ";
			
			membershipChangeDescStr += new StringBuilder()
								.append(mPlanDetails.getPlanName())
								.append(" ")
								.append(getString(R.string.on))
								.append(" ")
								.append(effectiveDate)
								.append(" ")
								.append(String.format(getString(R.string.membership_charge), GardetraUtils.convertCentsToDollarsNoDecimal(mPlanDetails.getCostCents())))
								.toString();
		} else {
			// The inline <b> tags bold the on-hold word, which is why the final text goes through
			// Html.fromHtml.
			membershipChangeDescStr = new StringBuilder()
				.append(getString(R.string.change_on_hold_plan))
				.append(" <b>")
				.append(getString(R.string.on_hold))
				.append("</b>. ")
				.append(getString(R.string.confirm_change))
				.append(" ")
				.append(upDowngradeDesc)
				.append(", ")
				.append(getString(R.string.charged_at_new_level))
				.toString();
			
			// Only the on-hold notice is recoloured; the active description keeps the layout's
			// colour.
			mMembershipChangeDesc.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange));
		}
		
		mMembershipChangeDesc.setText(Html.fromHtml(membershipChangeDescStr));
	}
	
	public static PlanChangeFragment newInstance(Bundle extras) {
		PlanChangeFragment fragment = new PlanChangeFragment();
		fragment.setArguments(extras);
		return fragment;
	}
	
}
