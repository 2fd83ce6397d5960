/*
 * Reads the recipient and sender address ids, an optional new sender address and the auction id
 * from the arguments that newInstance builds. It binds the form views and keeps their visibility
 * in step with the shape spinner and the weight field through updateFields. When Next is tapped,
 * submitParcel checks the fields, turns them into a ParcelInfo and passes it to the hosting
 * activity. That activity must be a ShippingLabelActivity, because both the Next button and the
 * help links cast getActivity() to that type.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.ShippingLabelActivity;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.shippinglabel.ParcelInfo;
import com.gardetra.api.model.shippinglabel.ShippingAddress;

/**
 * Wizard step between the label addresses and the rate selection: collects the parcel's shape,
 * weight (ounces), dimensions for packages of a pound or more (inches), the letter options (not
 * bendable, Media Mail) and an insured amount (dollars), builds the ParcelInfo and hands it to
 * ShippingLabelActivity.showRateSelectionFragment.
 */
public class ParcelSelectionFragment extends Fragment {

	public static final String TAG = ParcelSelectionFragment.class.getSimpleName();

	/**
	 * Argument keys that newInstance writes and onCreate reads back, so the two must stay in step.
	 */
	public static final String KEY_TO_ADDRESS_ID_BUNDLE = "KEY_TO_ADDRESS_ID_BUNDLE";
	public static final String KEY_FROM_ADDRESS_ID_BUNDLE = "KEY_FROM_ADDRESS_ID_BUNDLE";
	public static final String KEY_FROM_ADDRESS_BUNDLE = "KEY_FROM_ADDRESS_BUNDLE";
	public static final String KEY_AUCTION_ID_BUNDLE = "KEY_AUCTION_ID_BUNDLE";

	/**
	 * Packages from this weight on (16 oz, one pound) are sent with their dimensions, as in
	 * ParcelInfo.toMap.
	 */
	private static final float DIMENSIONS_MIN_WEIGHT = 16f;

	/**
	 * SHAPES and SHAPE_NAMES are parallel arrays: the spinner shows SHAPE_NAMES and its selected
	 * position indexes SHAPES, so both must keep the same order and length.
	 */
	private static final String[] SHAPES = {ParcelInfo.PARCEL_TYPE_LETTER, ParcelInfo.PARCEL_TYPE_ENVELOPE,
			ParcelInfo.PARCEL_TYPE_PACKAGE, ParcelInfo.PARCEL_TYPE_FLAT_RATE};
	private static final String[] SHAPE_NAMES = {"Letter", "Large envelope", "Package", "Flat rate / regional box"};

	/**
	 * Filled once in onCreate from the arguments and passed unchanged into the ParcelInfo.
	 */
	private int mToAddressId;
	private int mFromAddressId;
	/**
	 * Stays null unless the arguments carry the JSON of a new sender address.
	 */
	private ShippingAddress mFromAddress;
	private int mAuctionId;

	private Spinner mShapeSpinner;
	private EditText mWeightEdit;
	private View mDimensionsContainer;
	private EditText mLengthEdit;
	private EditText mWidthEdit;
	private EditText mHeightEdit;
	private CheckBox mNotBendableCheck;
	private CheckBox mMediaMailCheck;
	private EditText mInsuredAmountEdit;
	private Button mNextButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects the arguments set by newInstance; without them the first getInt has no bundle to
		// read.
		Bundle args = getArguments();
		mToAddressId = args.getInt(KEY_TO_ADDRESS_ID_BUNDLE);
		// A missing key falls back to ParcelInfo.INVALID_FROM_ADDRESS_ID. The other two ids fall
		// back to 0.
		mFromAddressId = args.getInt(KEY_FROM_ADDRESS_ID_BUNDLE, ParcelInfo.INVALID_FROM_ADDRESS_ID);
		mAuctionId = args.getInt(KEY_AUCTION_ID_BUNDLE);
		// Set only for a new, unsaved sender address (from-address id -1).
		String fromAddressJson = args.getString(KEY_FROM_ADDRESS_BUNDLE);
		if (fromAddressJson != null) {
			mFromAddress = (ShippingAddress) GardetraUtils.getObjectFromJson(fromAddressJson, ShippingAddress.class);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_parcel_selection, container, false);

		mShapeSpinner = (Spinner) root.findViewById(R.id.parcel_shape_spinner);
		mWeightEdit = (EditText) root.findViewById(R.id.parcel_weight_edit);
		mDimensionsContainer = root.findViewById(R.id.parcel_dimensions_container);
		mLengthEdit = (EditText) root.findViewById(R.id.parcel_length_edit);
		mWidthEdit = (EditText) root.findViewById(R.id.parcel_width_edit);
		mHeightEdit = (EditText) root.findViewById(R.id.parcel_height_edit);
		mNotBendableCheck = (CheckBox) root.findViewById(R.id.parcel_not_bendable_check);
		mMediaMailCheck = (CheckBox) root.findViewById(R.id.parcel_media_mail_check);
		mInsuredAmountEdit = (EditText) root.findViewById(R.id.parcel_insured_amount_edit);
		mNextButton = (Button) root.findViewById(R.id.next_button);

		// Because the adapter lists SHAPE_NAMES, spinner position 2 ("Package") maps to SHAPES[2],
		// ParcelInfo.PARCEL_TYPE_PACKAGE.
		ArrayAdapter<String> shapeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, SHAPE_NAMES);
		shapeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mShapeSpinner.setAdapter(shapeAdapter);
		// A new shape can add or remove the weight, dimension and letter fields, so visibility is
		// recomputed.
		mShapeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateFields();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		// The weight decides whether dimensions are asked for. Typing "1" and then "16" into a
		// package's weight makes the dimensions appear on the second keystroke.
		mWeightEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				updateFields();
			}
		});

		// Each link opens its help page inside ShippingLabelActivity.
		setHelpLink(root, R.id.parcel_shape_types_link, ShippingLabelActivity.SHAPE_TYPES_WEBVIEW);
		setHelpLink(root, R.id.parcel_media_mail_link, ShippingLabelActivity.MEDIA_MAIL_WEBVIEW);
		setHelpLink(root, R.id.parcel_odd_shapes_link, ShippingLabelActivity.ODD_SHAPES_WEBVIEW);

		mNextButton.setText(getString(R.string.next));
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitParcel();
			}
		});

		// Sets visibility for the spinner's first shape right away, before the user has changed
		// anything.
		updateFields();
		return root;
	}

	/**
	 * The activity is looked up at click time and checked for null or finishing, so a tap after
	 * the fragment is detached does nothing.
	 */
	private void setHelpLink(View root, int viewId, final String webView) {
		TextView link = (TextView) root.findViewById(viewId);
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShippingLabelActivity activity = (ShippingLabelActivity) getActivity();
				if (activity != null && !activity.isFinishing()) {
					activity.showWebViewFragment(webView);
				}
			}
		});
	}

	private String getSelectedShape() {
		int position = mShapeSpinner.getSelectedItemPosition();
		// Falls back to the first shape when the position is outside the array, e.g. -1 when the
		// spinner has nothing selected.
		return (position >= 0 && position < SHAPES.length) ? SHAPES[position] : SHAPES[0];
	}

	/**
	 * Shows only the fields the chosen shape sends: weight for letters, envelopes and packages,
	 * dimensions for packages of 16 oz or more, the letter options for letters and envelopes.
	 */
	private void updateFields() {
		String shape = getSelectedShape();
		// Large envelopes count as letters here, so they get the weight field and the letter
		// options.
		boolean isLetter = ParcelInfo.PARCEL_TYPE_LETTER.equals(shape) || ParcelInfo.PARCEL_TYPE_ENVELOPE.equals(shape);
		boolean isPackage = ParcelInfo.PARCEL_TYPE_PACKAGE.equals(shape);

		// Only the flat rate shape hides the weight.
		mWeightEdit.setVisibility(isLetter || isPackage ? View.VISIBLE : View.GONE);
		// For a package, "15.5" keeps the dimensions hidden and "16" shows them. An empty or
		// non-numeric weight parses to 0, so they stay hidden.
		mDimensionsContainer.setVisibility(isPackage && parseFloat(mWeightEdit) >= DIMENSIONS_MIN_WEIGHT ? View.VISIBLE : View.GONE);
		mNotBendableCheck.setVisibility(isLetter ? View.VISIBLE : View.GONE);
		mMediaMailCheck.setVisibility(isLetter ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns 0 for blank or non-numeric text instead of throwing, and callers treat 0 as "not
	 * entered".
	 */
	private static float parseFloat(EditText editText) {
		try {
			return Float.parseFloat(editText.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	private void submitParcel() {
		String shape = getSelectedShape();
		boolean isLetter = ParcelInfo.PARCEL_TYPE_LETTER.equals(shape) || ParcelInfo.PARCEL_TYPE_ENVELOPE.equals(shape);
		boolean isPackage = ParcelInfo.PARCEL_TYPE_PACKAGE.equals(shape);

		// Also parsed for a flat rate shape, where it is not checked and is passed on as read (0
		// when empty).
		float weight = parseFloat(mWeightEdit);
		// The dimensions stay 0 unless the parcel is a package of 16 oz or more.
		float length = 0f;
		float width = 0f;
		float height = 0f;
		String error = null;
		// Only the first problem is reported: dimensions are checked only when the weight passed,
		// and only for a package at or over DIMENSIONS_MIN_WEIGHT.
		if ((isLetter || isPackage) && weight <= 0f) {
			error = "Please enter the weight of the parcel in ounces.";
		} else if (isPackage && weight >= DIMENSIONS_MIN_WEIGHT) {
			length = parseFloat(mLengthEdit);
			width = parseFloat(mWidthEdit);
			height = parseFloat(mHeightEdit);
			if (length <= 0f || width <= 0f || height <= 0f) {
				error = "Please enter the length, width and height of the package in inches.";
			}
		}

		// The insured amount is a whole number of dollars; empty means no insurance.
		Integer insuredAmount = null;
		// Drops thousands separators and the currency sign before parsing, so "1,250.40" becomes
		// "1250.40".
		String insuredText = mInsuredAmountEdit.getText().toString().replace(",", "").replace(GardetraUtils.getCurrency(), "").trim();
		// Skipped when an earlier check already failed, so the earlier message wins.
		if (error == null && !insuredText.isEmpty()) {
			try {
				// Rounds to whole dollars: "1250.40" gives 1250 and "12.5" gives 13.
				insuredAmount = Math.round(Float.parseFloat(insuredText));
			} catch (NumberFormatException e) {
				// Marks unparsable text as -1 so that the check below rejects it.
				insuredAmount = -1;
			}
			// Also rejects typed negatives such as "-3"; "-0.4" rounds to 0 and is accepted.
			if (insuredAmount < 0) {
				error = "Please enter a valid insured amount.";
			}
		}

		if (error != null) {
			GardetraUtils.showErrorMessage(getActivity(), error);
			return;
		}

		// The letter options are sent only for letters and envelopes, so boxes left checked before
		// switching to a package are ignored. insuredAmount stays null when the field was empty.
		ParcelInfo parcelInfo = new ParcelInfo(insuredAmount, mToAddressId, mFromAddressId, weight, length, width, height,
				isLetter && mNotBendableCheck.isChecked(), isLetter && mMediaMailCheck.isChecked(), shape, mAuctionId,
				mFromAddress);

		// The activity may already be gone or finishing by the time of the click; then nothing is
		// shown.
		ShippingLabelActivity activity = (ShippingLabelActivity) getActivity();
		if (activity != null && !activity.isFinishing()) {
			activity.showRateSelectionFragment(parcelInfo);
		}
	}

	/**
	 * The callers pass the recipient's address id, the sender's saved address id or
	 * ParcelInfo.INVALID_FROM_ADDRESS_ID with the new sender address as JSON (else null), and the
	 * auction id.
	 */
	public static ParcelSelectionFragment newInstance(int toAddressId, int fromAddressId, String fromAddressJson, int auctionId) {
		ParcelSelectionFragment fragment = new ParcelSelectionFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_TO_ADDRESS_ID_BUNDLE, toAddressId);
		args.putInt(KEY_FROM_ADDRESS_ID_BUNDLE, fromAddressId);
		// A null JSON is stored as null, which leaves mFromAddress unset in onCreate.
		args.putString(KEY_FROM_ADDRESS_BUNDLE, fromAddressJson);
		args.putInt(KEY_AUCTION_ID_BUNDLE, auctionId);
		fragment.setArguments(args);
		return fragment;
	}
}
