/*
 * Shows one of five balance ledgers (cash, credits, main, store credit or props), chosen from an
 * intent extra, with summary totals above a paged transaction list; cash mode also offers
 * withdrawals. On each resume the activity clears the current mode's cached page model and
 * requests the first page. The matching handler then either builds the list and its adapter or
 * appends a later page, and afterwards refreshes the totals and whether more pages remain. A
 * scroll listener slides the header up with the list and requests the next page near the list's
 * end. One base adapter serves every mode, picking its list and its formatting by runtime type,
 * and each list starts with two null placeholder rows for the header spacer and the column
 * heading.
 */
package com.gardetra.android.application;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.utils.CurrencyTextWatcher;
import com.gardetra.android.utils.DateUtils;
import com.gardetra.android.utils.DeepLinkUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.Money;
import com.gardetra.api.model.balancemanagement.CashTransactionItem;
import com.gardetra.api.model.balancemanagement.CashTransactions;
import com.gardetra.api.model.balancemanagement.CreditTransactionItem;
import com.gardetra.api.model.balancemanagement.CreditTransactions;
import com.gardetra.api.model.balancemanagement.MainTransactionItem;
import com.gardetra.api.model.balancemanagement.MainTransactions;
import com.gardetra.api.model.balancemanagement.PropsTransactionItem;
import com.gardetra.api.model.balancemanagement.PropsTransactions;
import com.gardetra.api.model.balancemanagement.StoreCreditTransactionItem;
import com.gardetra.api.model.balancemanagement.StoreCreditTransactions;
import com.gardetra.api.model.balancemanagement.WithdrawalData;
import com.loopj.android.http.RequestParams;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that has methods to handle balance management of the user
 */

public class BalanceManagementActivity extends GardetraBaseActivity{

  public static final String TAG = BalanceManagementActivity.class.getSimpleName();

  /**
   * Extra key whose value is compared, ignoring case, with the five type constants below to pick
   * the screen mode in onCreate. A missing or unmatched value gives MAIN.
   */
  public static final String KEY_TRANSACTION_TYPE_INTENT = "KEY_TRANSACTION_TYPE_INTENT";
  public static final String TRANSACTION_TYPE_CASH = "cash";
  public static final String TRANSACTION_TYPE_CREDIT = "credits";
  public static final String TRANSACTION_TYPE_MAIN = "main";
  public static final String TRANSACTION_TYPE_STORE_CREDIT = "store_credit";
  public static final String TRANSACTION_TYPE_PROPS = "props";
  /**
   * Selects which list, adapter, handler and number format each mode-dependent branch uses. Only
   * CASH uses the dollar container, the cash header and the cash paging fields; every other mode
   * shares the credit ones.
   */
  private enum ScreenMode{PROPS,MAIN, STORE_CREDIT, CREDIT,CASH};

  private ScreenMode mScreenMode;

  //views
  private TextView mSellOrdersTv, mGetCreditsTv, mPendingWithdrawalsTv, mAvailCashBalanceTv, mTotalCreditsTv, mTotalCreditsTitleTv, mPendingCreditsTv, mAvailableCreditsTv, mAvailableCreditsTitleTv, mPendingCreditsTitleTv;
  private Button mWithdrawBtn;
  private CashItemAdapter mCashAdapter, mCreditAdapter, mMainAdapter, mStoreCreditAdapter, mPropsAdapter;
  private RecyclerView mCashRecyclerView, mCreditRecyclerView;
  private FrameLayout mDollarContainer, mCreditContainer;
  private LinearLayout mCashViewHeader, mCreditViewHeader;
  /**
   * Header heights are measured after the first layout and set both the blank spacer row's height
   * and the header's slide distance. The remaining counts hold the server's number of results left
   * after the current page.
   */
  private int mCashHeaderHeight, mCreditHeaderHeight, mRemainingCashItems, mRemainingCreditItems;
  /**
   * Paging guards. They are cleared before a next-page request so that further scrolling cannot
   * queue another one, and set again from the response or from a failure that still leaves pages.
   */
  private boolean mDoLoadCashItems = true;
  private boolean mDoLoadCreditItems = true;
  private LinearLayoutManager mCashLayoutManager, mCreditLayoutManager;
  /**
   * Adapter backing lists. After the first page, each one is the server's list with two nulls
   * inserted at index 0 and 1, so transaction rows begin at position 2.
   */
  private ArrayList<CashTransactionItem> mCashTransactionsList = new ArrayList<CashTransactionItem>();
  private ArrayList<CreditTransactionItem> mCreditTransactionsList = new ArrayList<CreditTransactionItem>();
  private ArrayList<MainTransactionItem> mMainTransactionsList = new ArrayList<MainTransactionItem>();
  private ArrayList<StoreCreditTransactionItem> mStoreCreditTransactionsList = new ArrayList<StoreCreditTransactionItem>();
  private ArrayList<PropsTransactionItem> mPropsTransactionsList = new ArrayList<PropsTransactionItem>();
  
  /**
   * First-page model for each mode, kept for its pagination. Null means the next response is
   * treated as a fresh first page.
   */
  private CashTransactions mCashTransactions;
  private CreditTransactions mCreditTransactions;
  private MainTransactions mMainTransactions;
  private StoreCreditTransactions mStoreCreditTransactions;
  private PropsTransactions mPropsTransactions;
  /**
   * Latest summary totals. The credit-style fields are reused by every non-cash mode, and
   * mConnectedProps is filled only in PROPS mode.
   */
  private Money  mPendingWithdrawal, mAvailCashBalance, mTotalCredits, mAvailableCredits, mPendingCredits, mConnectedProps;
  private int mSellOrderCount;

  //withdraw
  private Dialog mWithdrawRequestDialog;
  /**
   * Withdrawal limits fetched when the withdraw button is tapped; both the dialog and the amount
   * validation read them.
   */
  private WithdrawalData mWithdrawalData;
  private EditText mWithdrawAmountEdit;
  /**
   * Requested amount in cents, parsed when Next is tapped and sent when the confirmation is
   * accepted.
   */
  private int mWithdrawRequestAmount;

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // If the layout cannot be inflated, the activity finishes at once, before any view lookups.
      View contentView = inflateSafely(TAG, R.layout.activity_balance_management, null);
      if(contentView == null){
        finish();
        return;
      }
      // Added at index 0 of the base activity's drawer, ahead of any children already there.
      drawer.addView(contentView, 0);
      mSellOrdersTv = (TextView) findViewById(R.id.sell_order_text);
      mGetCreditsTv = (TextView) findViewById(R.id.get_credit_redeem_card);
      mPendingWithdrawalsTv = (TextView) findViewById(R.id.pending_withdraw_amount);
      mAvailCashBalanceTv = (TextView) findViewById(R.id.cash_avail_amount);

      mTotalCreditsTitleTv = (TextView) findViewById(R.id.total_credits);
      mTotalCreditsTv = (TextView) findViewById(R.id.total_credits_amount);

      mPendingCreditsTitleTv = (TextView) findViewById(R.id.pending_credits);
      mPendingCreditsTv = (TextView) findViewById(R.id.pending_credits_amount);

      mAvailableCreditsTitleTv = (TextView) findViewById(R.id.credits_avail);
      mAvailableCreditsTv = (TextView) findViewById(R.id.credits_avail_amount);

      mWithdrawBtn = (Button) findViewById(R.id.withdrawal_button);
      mCashViewHeader = (LinearLayout) findViewById(R.id.cash_view_header);
      mCreditViewHeader = (LinearLayout) findViewById(R.id.credit_view_header);

      // A view's height is zero until layout, so it is captured in a global layout listener. The
      // removal is guarded because removeOnGlobalLayoutListener exists only from API 16; on older
      // devices the listener stays and updates the height on every layout.
      ViewTreeObserver cvto = mCashViewHeader.getViewTreeObserver();
      if (cvto.isAlive()) {
          cvto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                  if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                      mCashViewHeader.getViewTreeObserver()
                              .removeOnGlobalLayoutListener(this);
                  }
                  mCashHeaderHeight = mCashViewHeader.getHeight();
              }
          });
      }
      // Same measurement for the header shared by every non-cash mode.
      ViewTreeObserver cvto1 = mCreditViewHeader.getViewTreeObserver();
      if (cvto1.isAlive()) {
          cvto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                  if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                      mCreditViewHeader.getViewTreeObserver()
                              .removeOnGlobalLayoutListener(this);
                  }
                  mCreditHeaderHeight = mCreditViewHeader.getHeight();
              }
          });
      }
      mCreditContainer = (FrameLayout) findViewById(R.id.credit_container);
      mDollarContainer = (FrameLayout) findViewById(R.id.dollar_container);

      mCashRecyclerView = (RecyclerView) findViewById(R.id.dollar_recycler_view);
      mCreditRecyclerView = (RecyclerView) findViewById(R.id.credit_recycler_view);
      // Separate layout managers let the scroll listener compare visible and total item counts for
      // whichever list is active.
      mCashLayoutManager = new LinearLayoutManager(this);
      mCreditLayoutManager = new LinearLayoutManager(this);
      mCashRecyclerView.setLayoutManager(mCashLayoutManager);
      mCreditRecyclerView.setLayoutManager(mCreditLayoutManager);

      /* check if the intent contains any data */
      Bundle bn = getIntent().getExtras();
      // The checks run in order, and every mode except CASH shows the credit container and hides
      // the dollar one. Example: an extra of "CASH" still matches TRANSACTION_TYPE_CASH because
      // the comparison ignores case.
      if (bn != null && TRANSACTION_TYPE_STORE_CREDIT.equalsIgnoreCase(bn.getString(KEY_TRANSACTION_TYPE_INTENT))) {
        mScreenMode = ScreenMode.STORE_CREDIT;
        GardetraUtils.fadeViewIn(mCreditContainer);
        GardetraUtils.fadeViewOut(mDollarContainer, false);
      }
      else if(bn != null  && TRANSACTION_TYPE_CREDIT.equalsIgnoreCase(bn.getString(KEY_TRANSACTION_TYPE_INTENT))){
        mScreenMode = ScreenMode.CREDIT;
        GardetraUtils.fadeViewIn(mCreditContainer);
        GardetraUtils.fadeViewOut(mDollarContainer, false);
      } else if (bn != null  && TRANSACTION_TYPE_CASH.equalsIgnoreCase(bn.getString(KEY_TRANSACTION_TYPE_INTENT))){
        mScreenMode = ScreenMode.CASH;
        GardetraUtils.fadeViewIn(mDollarContainer);
        GardetraUtils.fadeViewOut(mCreditContainer, false);
      } else if (bn != null  && TRANSACTION_TYPE_PROPS.equalsIgnoreCase(bn.getString(KEY_TRANSACTION_TYPE_INTENT))){
        mScreenMode = ScreenMode.PROPS;
        // PROPS reuses the credit summary rows, so their titles are relabelled; initCreditViews
        // later fills the middle row with the connected amount.
        mTotalCreditsTitleTv.setText(R.string.earned_props);
        mPendingCreditsTitleTv.setText(R.string.connected_wallet);
        mAvailableCreditsTitleTv.setText(R.string.your_total_credits);
        GardetraUtils.fadeViewIn(mCreditContainer);
        GardetraUtils.fadeViewOut(mDollarContainer, false);
      } else{
        mScreenMode = ScreenMode.MAIN;
        GardetraUtils.fadeViewIn(mCreditContainer);
        GardetraUtils.fadeViewOut(mDollarContainer, false);
      }
      setupListeners();
  }

  /**
   * Runs after onCreate and on every return to the screen. Clearing the mode's model makes the
   * next success rebuild the list and adapter from page one instead of appending, so totals and
   * rows are reloaded each time.
   */
  @Override
  protected void onResume(){
    super.onResume();
    if(mScreenMode == ScreenMode.CREDIT){
      mCreditTransactions = null;
      loadCreditBalanceData(null);
    } else if(mScreenMode == ScreenMode.CASH){
      mCashTransactions = null;
      loadCashBalanceData(null);
    } else if(mScreenMode == ScreenMode.STORE_CREDIT){
      mStoreCreditTransactions = null;
      loadStoreCreditBalanceData(null);
    } else if(mScreenMode == ScreenMode.PROPS){
      mPropsTransactions = null;
      loadPropsBalanceData(null);
    }else{
      mMainTransactions = null;
      loadMainBalanceData(null);
    }
  }

  /* Setting up listeners */
  private void setupListeners() {
    // The dialog is not opened directly here: the server's limits arrive in mWithdrawDataHandler,
    // which decides whether to show it.
    mWithdrawBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         /* first check with server if the withdrawal is eligible */
        GardetraRestClient.getWithdrawalData(mWithdrawDataHandler);
      }
    });
    // onMoved shifts the header up by the clamped scroll offset, so the header leaves the screen
    // together with the first rows.
    mCashRecyclerView.addOnScrollListener(new HeaderSlideScrollListener() {
      @Override
      public void onMoved(int distance) {
        mCashViewHeader.setTranslationY(-distance);
      }
    });
    mCreditRecyclerView.addOnScrollListener(new HeaderSlideScrollListener() {
      @Override
      public void onMoved(int distance) {
        mCreditViewHeader.setTranslationY(-distance);
      }
    });
    mGetCreditsTv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(BalanceManagementActivity.this, WalletActivity.class);
        startActivity(intent);
      }
    });
  }

  /**
   * Formats the summary totals for the current mode. CREDIT and CASH show comma-separated values
   * from getFractionalInt, MAIN uses the legacy currency string, and STORE_CREDIT and PROPS use
   * the plain currency string. It reads the Money fields a handler has just set, so it must run
   * only after they are filled.
   */
  private void initCreditViews(){
    if (mScreenMode == ScreenMode.CREDIT || mScreenMode == ScreenMode.CASH) {
      mTotalCreditsTv.setText(GardetraUtils.intToCommasSeparatedCurrencyString(mTotalCredits.getFractionalInt()));
      mPendingCreditsTv.setText(GardetraUtils.intToCommasSeparatedCurrencyString(mPendingCredits.getFractionalInt()));
      mAvailableCreditsTv.setText(GardetraUtils.intToCommasSeparatedCurrencyString(mAvailableCredits.getFractionalInt()));
    }else if(mScreenMode == ScreenMode.MAIN){
      mTotalCreditsTv.setText(GardetraUtils.moneyToNumberWithLegacyCurrencyString(mTotalCredits));
      mPendingCreditsTv.setText(GardetraUtils.moneyToNumberWithLegacyCurrencyString(mPendingCredits));
      mAvailableCreditsTv.setText(GardetraUtils.moneyToNumberWithLegacyCurrencyString(mAvailableCredits));
    }else {
      mTotalCreditsTv.setText(GardetraUtils.moneyToNumberWithCurrencyString(mTotalCredits));
      if(mScreenMode == ScreenMode.PROPS){
        mPendingCreditsTv.setText(GardetraUtils.moneyToNumberWithCurrencyString(mConnectedProps));
      }else {
        mPendingCreditsTv.setText(GardetraUtils.moneyToNumberWithCurrencyString(mPendingCredits));
      }
      mAvailableCreditsTv.setText(GardetraUtils.moneyToNumberWithCurrencyString(mAvailableCredits));
    }
  }
  private void initCashViews(){
    // The plural heading is used only when the count is above one, so a count of 0 reads with the
    // singular string, as in "(0)".
    String sellOrderHeading = getString((mSellOrderCount > 1) ? R.string.my_sell_oder_plural : R.string.my_sell_order_singular) + " (" + mSellOrderCount + ")";
    mSellOrdersTv.setText(sellOrderHeading);

    setWithdrawButtonState();

    mPendingWithdrawalsTv.setText(GardetraUtils.intToCurrencyWithCents(mPendingWithdrawal.getFractionalInt()));
    mAvailCashBalanceTv.setText(GardetraUtils.intToCurrencyWithCents(mAvailCashBalance.getFractionalInt()));
  }
  /**
   * A withdrawal is possible only with a positive available cash balance; otherwise the button is
   * disabled and dimmed to 30% opacity.
   */
  private void setWithdrawButtonState() {
    mWithdrawBtn.setAlpha((mAvailCashBalance.getFractionalInt() > 0) ? 1.0f : .3f);
    mWithdrawBtn.setEnabled((mAvailCashBalance.getFractionalInt() > 0));
  }

  /*Show withdraw dialog to user */
  private void showWithdrawDialog() {
    mWithdrawRequestDialog = new Dialog(this);
    View dialogView = inflateSafely("WithDrawalRequestDialog", R.layout.dialog_withdraw_request,null);

    AlertDialog.Builder withdrawDialogBuilder = new AlertDialog.Builder(this);
    withdrawDialogBuilder.setTitle(getString(R.string.request_withdrawal))
      .setPositiveButton(getString(R.string.next), mWithDrawRequestPosListener)
      .setNeutralButton(getString(R.string.cancel),
        mWithDrawRequestNeutralListener);

    // The amount field is prepared before the dialog is built: currency formatting, the available
    // amount, and a hint showing the server's minimum.
    mWithdrawAmountEdit = (EditText) dialogView.findViewById(R.id.withdraw_amount);
    initWithdrawAmountEditText();

    ((TextView) dialogView.findViewById(R.id.amount_available)).setText(getString(R.string.available) + ": "
      + GardetraUtils.getCurrency() + GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(mWithdrawalData.getAvailCashCents().intValue()));

    mWithdrawAmountEdit.setHint(GardetraUtils.getCurrency() + GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(mWithdrawalData.getMinWithdrawalCents().intValue()) + " " + getString(R.string.or_more));
    mWithdrawAmountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          // Keeps the soft keyboard open once the amount field gains focus.
          mWithdrawRequestDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      }
    });

    withdrawDialogBuilder.setView(dialogView);

    // The builder's dialog replaces the one created at the start of this method, and it is the one
    // the Cancel listener later cancels.
    mWithdrawRequestDialog = withdrawDialogBuilder.create();
    mWithdrawRequestDialog.show();
  }

  /* Init currency formatting of the withdraw amount field */
  private void initWithdrawAmountEditText() {
    // The formatter is attached to the newly inflated field each time the dialog is rebuilt.
    CurrencyTextWatcher currencyTextWatcher = new CurrencyTextWatcher(mWithdrawAmountEdit);
    currencyTextWatcher.startWatching();
  }

  /* Listener that listens to the next button of the withdraw dialog */
  DialogInterface.OnClickListener mWithDrawRequestPosListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
      // Empty input is treated as "0", which then fails the minimum check unless the minimum is
      // zero or less. Example: with 5000 cents available and a 1000-cent minimum, an entry that
      // parses to 2000 cents reaches the confirmation, while one that parses to 6000 reports
      // insufficient balance.
      String tempAmount = mWithdrawAmountEdit.getText().toString();

      mWithdrawRequestAmount = 0;

      if (tempAmount.isEmpty()){
        tempAmount = "0";
      }

      if (tempAmount != null) {
        mWithdrawRequestAmount = GardetraUtils.getCashCentsFromString(tempAmount);

        // Both error messages reopen the withdraw dialog through mShowWithdrawDialogListener so
        // the user can enter a new amount. A fresh field is inflated, so the previous text is not
        // kept.
        if(mWithdrawRequestAmount > mWithdrawalData.getAvailCashCents().intValue()){
          GardetraUtils.showTitledMessage(BalanceManagementActivity.this, getString(R.string.not_enough_balance), getString(R.string.withdrawal_exceeds_avail_balance), mShowWithdrawDialogListener);
        }
        else if(mWithdrawRequestAmount < mWithdrawalData.getMinWithdrawalCents().intValue()) {
          GardetraUtils.showTitledMessage(BalanceManagementActivity.this, getString(R.string.insufficient_amount), String.format(getString(R.string.withdrawal_must_be), GardetraUtils.getCurrency() + GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(mWithdrawalData.getMinWithdrawalCents().intValue())), mShowWithdrawDialogListener);
        } else{
          // The confirmation text includes the email when the server sent one. Confirming calls
          // mPostToWithdrawListener; cancelling passes a null listener, so nothing further
          // happens.
          String withdrawRequestConfirmation = (mWithdrawalData.getEmail() != null)
                  ? String.format(getString(R.string.withdrawal_request_confirmation), GardetraUtils.getCurrency() + GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(mWithdrawRequestAmount), mWithdrawalData.getEmail())
                  : String.format(getString(R.string.withdraw_request_confirmation_short), GardetraUtils.getCurrency() + GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(mWithdrawRequestAmount));
          GardetraUtils.showYesNoMessage(BalanceManagementActivity.this, getString(R.string.confirm_request), withdrawRequestConfirmation, getString(R.string.withdraw), mPostToWithdrawListener, getString(R.string.cancel), null);
        }
      }
    }
  };

  /**
   * Shows the withdraw dialog.
   * <p>
   * This is wrapped here so that it can be used as a click listener of the message dialogs
   * (since we can't pass in the function directly).
   */
  DialogInterface.OnClickListener mShowWithdrawDialogListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
      showWithdrawDialog();
    }
  };

  /* Listener when ok button is clicked in confirmation dialog */
  DialogInterface.OnClickListener mPostToWithdrawListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
      // Sends the amount stored by the Next handler; the result arrives in
      // mWithdrawRequestHandler.
      GardetraRestClient.requestWithdrawal(mWithdrawRequestHandler, mWithdrawRequestAmount);
    }
  };

  /* Listener that listens to the neutral button */
  DialogInterface.OnClickListener mWithDrawRequestNeutralListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
      mWithdrawRequestDialog.cancel();
    }
  };

  /* get cash transactions from server */
  private void loadCashBalanceData(RequestParams requestParams) {
    // A null RequestParams asks for the first page; loadMoreItems passes the parameters for the
    // next page instead.
    GardetraRestClient.getCashTransactions(mCashTransactionsHandler, requestParams);
  }

  /* get credit transactions from server */
  private void loadCreditBalanceData(RequestParams requestParams) {
    GardetraRestClient.getCreditTransactions(mCreditTransactionsHandler, requestParams);
  }

  /* get main transactions from server */
  private void loadMainBalanceData(RequestParams requestParams) {
    GardetraRestClient.getMainTransactions(mMainTransactionsHandler, requestParams);
  }

  /* get store credit transactions from server */
  private void loadStoreCreditBalanceData(RequestParams requestParams) {
    GardetraRestClient.getStoreCreditTransactions(mStoreCreditTransactionsHandler, requestParams);
  }

  /* get props transactions from server */
  private void loadPropsBalanceData(RequestParams requestParams) {
    GardetraRestClient.getPropsTransactions(mPropsTransactionsHandler, requestParams);
  }
  /*Handle cash transactions respone from server */
  GardetraRestClient.CashTransactionsHandler mCashTransactionsHandler = new GardetraRestClient.CashTransactionsHandler() {
    @Override
    public void handleStart() {
      showProgressDialog(null);
    }

    @Override
    public void handleSuccess(CashTransactions model) {
      // On the first response (model still null), the server's list is adopted and cast to
      // ArrayList, so it must be one; two nulls are added at the front for the spacer and heading
      // rows, and the adapter is created. Later pages go through the first model's addToList, and
      // its pagination is replaced by the new page's. Example: a first page of 10 items gives a
      // list of 12.
      List<CashTransactionItem> tempTrasactionItems = model.getTransactionsList();
      /* Case when previous pagination request was not initialized */
      if (mCashTransactions == null) {
        mCashTransactions = model;
        mCashTransactionsList = (ArrayList<CashTransactionItem>) tempTrasactionItems;
        mCashTransactionsList.add(0,null);
        mCashTransactionsList.add(0,null);
        mCashAdapter = new CashItemAdapter();
        mCashRecyclerView.setAdapter(mCashAdapter);
      }
      /* case when request was made to get pagination details */
      else {
        mCashTransactions.addToList(tempTrasactionItems);
        mCashAdapter.notifyDataSetChanged();
        mCashTransactions.setPagination(model.getPagination());
      }
      // Totals and the sell order count are refreshed from every page, not just the first.
      mPendingWithdrawal = model.getCashMetadata().getPendingWithdrawal();
      mAvailCashBalance = model.getCashMetadata().getAvailable();
      mSellOrderCount = model.getCashMetadata().getOpenSellOrdersCount();
      initCashViews();
      // Scrolling requests more pages only while the server reports results left after this page.
      mRemainingCashItems = mCashTransactions.getPagination().getNextTotalResults();
      mDoLoadCashItems = mRemainingCashItems > 0;
    }

    @Override
    public void handleFailure(RequestError error) {
      // After a failed next-page request, paging is turned back on if a first page exists and
      // results remained, so a later scroll retries. After a failed first page, paging stays off.
      mDoLoadCashItems = mCashTransactions != null && mRemainingCashItems > 0;
    }

    @Override
    public void handleFinish() {
      dismissProgressDialog();
    }
  };

  /*Handle credit transactions respone from server */
  GardetraRestClient.CreditTransactionsHandler mCreditTransactionsHandler = new GardetraRestClient.CreditTransactionsHandler() {
    @Override
    public void handleStart() {
      showProgressDialog(null);
    }

    @Override
    public void handleSuccess(CreditTransactions model) {
      // Same first-page and append logic as the cash handler, but using the credit list and
      // CreditItemAdapter. The balance, available and pending values go into the shared credit
      // summary fields.
      List<CreditTransactionItem> tempTrasactionItems = model.getTransactionsList();
      /* Case when previous pagination request was not initialized */
      if (mCreditTransactions == null) {
        mCreditTransactions = model;
        mCreditTransactionsList = (ArrayList<CreditTransactionItem>) tempTrasactionItems;
        mCreditTransactionsList.add(0,null);
        mCreditTransactionsList.add(0,null);
        mCreditAdapter = new CreditItemAdapter();
        mCreditRecyclerView.setAdapter(mCreditAdapter);
      }
      /* case when request was made to get pagination details */
      else {
        mCreditTransactions.addToList(tempTrasactionItems);
        mCreditAdapter.notifyDataSetChanged();
        mCreditTransactions.setPagination(model.getPagination());
      }

      mTotalCredits = model.getCreditMetada().getCreditsBalance();
      mAvailableCredits = model.getCreditMetada().getAvailCredits();
      mPendingCredits = model.getCreditMetada().getPendingCredits();
      initCreditViews();

      // The credit paging fields are shared by every non-cash mode.
      mRemainingCreditItems = mCreditTransactions.getPagination().getNextTotalResults();
      mDoLoadCreditItems = mRemainingCreditItems > 0;
    }

    @Override
    public void handleFailure(RequestError error) {
      mDoLoadCreditItems = mCreditTransactions != null && mRemainingCreditItems > 0;
    }

    @Override
    public void handleFinish() {
      dismissProgressDialog();
    }
  };

  /*Handle main transactions respone from server */
  GardetraRestClient.MainTransactionsHandler mMainTransactionsHandler = new GardetraRestClient.MainTransactionsHandler() {
    @Override
    public void handleStart() {
      showProgressDialog(null);
    }

    @Override
    public void handleSuccess(MainTransactions model) {
      // Main mode attaches MainItemAdapter to the credit recycler view, with the same two
      // placeholder rows.
      List<MainTransactionItem> tempTransactionItems = model.getTransactionsList();
      /* Case when previous pagination request was not initialized */
      if (mMainTransactions == null) {
        mMainTransactions = model;
        mMainTransactionsList = (ArrayList<MainTransactionItem>) tempTransactionItems;
        mMainTransactionsList.add(0,null);
        mMainTransactionsList.add(0,null);
        mMainAdapter = new MainItemAdapter();
        mCreditRecyclerView.setAdapter(mMainAdapter);
      }
      /* case when request was made to get pagination details */
      else {
        mMainTransactions.addToList(tempTransactionItems);
        mMainAdapter.notifyDataSetChanged();
        mMainTransactions.setPagination(model.getPagination());
      }

      mTotalCredits = model.getMainMetadata().getBalance();
      mAvailableCredits = model.getMainMetadata().getAvailable();
      mPendingCredits = model.getMainMetadata().getPending();
      initCreditViews();

      mRemainingCreditItems = mMainTransactions.getPagination().getNextTotalResults();
      mDoLoadCreditItems = mRemainingCreditItems > 0;
    }

    @Override
    public void handleFailure(RequestError error) {
      mDoLoadCreditItems = mMainTransactions != null && mRemainingCreditItems > 0;
    }

    @Override
    public void handleFinish() {
      dismissProgressDialog();
    }
  };

  /*Handle store credit transactions respone from server */
  GardetraRestClient.StoreCreditTransactionsHandler mStoreCreditTransactionsHandler = new GardetraRestClient.StoreCreditTransactionsHandler() {
    @Override
    public void handleStart() {
      showProgressDialog(null);
    }

    @Override
    public void handleSuccess(StoreCreditTransactions model) {
      // Store credit mode attaches StoreCreditItemAdapter to the credit recycler view and fills
      // the shared summary fields from its metadata.
      List<StoreCreditTransactionItem> tempTransactionItems = model.getTransactionsList();
      /* Case when previous pagination request was not initialized */
      if (mStoreCreditTransactions == null) {
        mStoreCreditTransactions = model;
        mStoreCreditTransactionsList = (ArrayList<StoreCreditTransactionItem>) tempTransactionItems;
        mStoreCreditTransactionsList.add(0,null);
        mStoreCreditTransactionsList.add(0,null);
        mStoreCreditAdapter = new StoreCreditItemAdapter();
        mCreditRecyclerView.setAdapter(mStoreCreditAdapter);
      }
      /* case when request was made to get pagination details */
      else {
        mStoreCreditTransactions.addToList(tempTransactionItems);
        mStoreCreditAdapter.notifyDataSetChanged();
        mStoreCreditTransactions.setPagination(model.getPagination());
      }

      mTotalCredits = model.getStoreCreditMetada().getBalance();
      mAvailableCredits = model.getStoreCreditMetada().getAvailable();
      mPendingCredits = model.getStoreCreditMetada().getPending();
      initCreditViews();

      mRemainingCreditItems = mStoreCreditTransactions.getPagination().getNextTotalResults();
      mDoLoadCreditItems = mRemainingCreditItems > 0;
    }

    @Override
    public void handleFailure(RequestError error) {
      mDoLoadCreditItems = mStoreCreditTransactions != null && mRemainingCreditItems > 0;
    }

    @Override
    public void handleFinish() {
      dismissProgressDialog();
    }
  };

  /*Handle props transactions respone from server */
  GardetraRestClient.PropsTransactionsHandler mPropsTransactionsHandler = new GardetraRestClient.PropsTransactionsHandler() {
    @Override
    public void handleStart() {
      showProgressDialog(null);
    }

    @Override
    public void handleSuccess(PropsTransactions model) {
      // Props mode follows the same path and also stores the connected amount, which
      // initCreditViews shows in the middle summary row.
      List<PropsTransactionItem> tempTransactionItems = model.getTransactionsList();
      /* Case when previous pagination request was not initialized */
      if (mPropsTransactions == null) {
        mPropsTransactions = model;
        mPropsTransactionsList = (ArrayList<PropsTransactionItem>) tempTransactionItems;
        mPropsTransactionsList.add(0,null);
        mPropsTransactionsList.add(0,null);
        mPropsAdapter = new PropsItemAdapter();
        mCreditRecyclerView.setAdapter(mPropsAdapter);
      }
      /* case when request was made to get pagination details */
      else {
        mPropsTransactions.addToList(tempTransactionItems);
        mPropsAdapter.notifyDataSetChanged();
        mPropsTransactions.setPagination(model.getPagination());
      }

      mTotalCredits = model.getPropsMetadata().getBalance();
      mAvailableCredits = model.getPropsMetadata().getAvailable();
      mPendingCredits = model.getPropsMetadata().getPending();
      mConnectedProps = model.getPropsMetadata().getConnected();
      initCreditViews();

      mRemainingCreditItems = mPropsTransactions.getPagination().getNextTotalResults();
      mDoLoadCreditItems = mRemainingCreditItems > 0;
    }

    @Override
    public void handleFailure(RequestError error) {
      mDoLoadCreditItems = mPropsTransactions != null && mRemainingCreditItems > 0;
    }

    @Override
    public void handleFinish() {
      dismissProgressDialog();
    }
  };

  /* Handle response from withdraw request server */
  GardetraRestClient.WithdrawalRequestHandler mWithdrawRequestHandler = new GardetraRestClient.WithdrawalRequestHandler() {
    @Override
    public void handleStart() {
      showProgressDialog(null);
    }

    // Reloads the first cash page so the new pending withdrawal and available balance appear. The
    // request is asynchronous (loopj), so clearing mCashTransactions right after the call still
    // comes before its response, which is then taken as a fresh first page.
    @Override
    public void handleSuccess() {
      dismissProgressDialog();
      /* Get new balance to refresh its balance and pending withdraw amount*/
      loadCashBalanceData(null);
      mCashTransactions = null;
    }

    @Override
    public void handleValidationFailure(ValidationError error) {
      // Validation errors are shown the same way as other request errors, with the server's title
      // and message.
      handleFailure(error);
    }

    @Override
    public void handleFailure(RequestError error) {
      GardetraUtils.showTitledMessage(BalanceManagementActivity.this, error.getTitle(), error.getMessage());
    }

    @Override
    public void handleFinish() {
      dismissProgressDialog();
    }
  };

  /* Handles response of withdrawal data from server */
  GardetraRestClient.WithdrawalDataHandler mWithdrawDataHandler = new GardetraRestClient.WithdrawalDataHandler() {
    @Override
    public void handleStart() {
      showProgressDialog(null);
    }

    @Override
    public void handleSuccess(WithdrawalData model) {
      mWithdrawalData = model;
      // Compares the server's minimum in cents with the last loaded available cash. For example, a
      // 1000-cent minimum against 800 available shows the not-enough-balance message instead of
      // the dialog.
      if (mWithdrawalData.getMinWithdrawalCents().intValue() > mAvailCashBalance.getFractionalInt()) {
        GardetraUtils.showTitledMessage(BalanceManagementActivity.this, getString(R.string.not_enough_balance), String.format(getString(R.string.balance_less_than_min_allowable), GardetraUtils.intToCurrencyWithCents(mWithdrawalData.getMinWithdrawalCents().intValue())));
      } else {
        showWithdrawDialog();
      }
    }

    @Override
    public void handleFinish() {
      dismissProgressDialog();
    }

    @Override
    public void handleFailure(RequestError error) {
      // A failure only dismisses the progress dialog; no message is shown.
      dismissProgressDialog();
    }
  };

  private View.OnClickListener mTransactionDetailsOnClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {

          // The tag is the adapter position set in onBindViewHolder, so it indexes the current
          // mode's list, placeholders included. Each item type is assignable to
          // CashTransactionItem, the type used for all five lists here.
          int position = 0;
        CashTransactionItem currentTransaction;
          if(mScreenMode == ScreenMode.CREDIT) {
            position = (Integer) view.getTag();
            currentTransaction = mCreditTransactionsList.get(position);
          } else if(mScreenMode == ScreenMode.CASH) {
            position = (Integer) view.getTag();
            currentTransaction = mCashTransactionsList.get(position);
          }else if(mScreenMode == ScreenMode.STORE_CREDIT) {
            position = (Integer) view.getTag();
            currentTransaction = mStoreCreditTransactionsList.get(position);
          }else if(mScreenMode == ScreenMode.PROPS) {
            position = (Integer) view.getTag();
            currentTransaction = mPropsTransactionsList.get(position);
          }else{
            position = (Integer) view.getTag();
            currentTransaction = mMainTransactionsList.get(position);
          }
          List<String> uris = currentTransaction.getUris();

          String[] uriStrings = uris.toArray(new String[0]);

          // Opens the first URI that DeepLinkUtils can turn into an intent; if none qualifies, the
          // tap does nothing.
          Intent deepLinkIntent = DeepLinkUtils.getFirstSupportedDeepLink(BalanceManagementActivity.this, uriStrings);

          if (deepLinkIntent != null) {
            startActivity(deepLinkIntent);
          }
      }
  };

  /**
   * Tracks how far the active header has been pushed up, keeping the offset between 0 and the
   * header height, and loads the next page when scrolling down near the list's end. Each list gets
   * its own instance and so its own offset.
   */
  public abstract class HeaderSlideScrollListener extends RecyclerView.OnScrollListener {
      private int mVerticalOffset = 0;

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int viewHeight = 0;
        if(mScreenMode != ScreenMode.CASH){
          viewHeight = mCreditHeaderHeight;

        }else{
          viewHeight = mCashHeaderHeight;
        }
        // The offset is clamped and reported first, then advanced by dy, so one step may overshoot
        // until the next callback clamps it. Example: with a 120 px header and an offset of 100, a
        // dy of 40 reports 100 and stores 140; the next scroll reports 120.
        normalizeOffset(viewHeight);
        onMoved(mVerticalOffset);
        // The offset changes only while there is room in the scroll direction: downward while
        // below the header height, upward while above zero.
        if ( (mVerticalOffset < viewHeight && dy>0) || (mVerticalOffset > 0 && dy < 0) ) {
            mVerticalOffset += dy;
        }

      // Paging is checked only on downward scrolls.
      if (dy > 0){
        LinearLayoutManager layoutManager ;
        boolean loadData;
        if(mScreenMode != ScreenMode.CASH) {
          layoutManager = mCreditLayoutManager;
          loadData = mDoLoadCreditItems;
        } else{
          layoutManager = mCashLayoutManager;
          loadData = mDoLoadCashItems;
        }
        if(loadData) {
          int childCount = layoutManager.getChildCount();
          int totalItems = layoutManager.getItemCount();
          int itemsScrolled = layoutManager.findFirstVisibleItemPosition();
          // Loads once the last visible item reaches the end; for example, 6 children shown from
          // first position 16 out of 22 items gives 22 >= 22. The flag is cleared first so later
          // scroll events do not send duplicate requests before the response resets it.
          if ((childCount + itemsScrolled) >= totalItems) {
            if(mScreenMode != ScreenMode.CASH) {
              mDoLoadCreditItems = false;
            }
            else {
              mDoLoadCashItems = false;
            }
            loadMoreItems();
          }
        }
      }
      }

    public abstract void onMoved(int distance);
    private void normalizeOffset(int viewHeight){
      if(mVerticalOffset > viewHeight){
        mVerticalOffset = viewHeight;
      }else if(mVerticalOffset < 0){
        mVerticalOffset = 0;
      }
    }
  }

  /**
   * Requests the next page with the parameters from the current mode's stored pagination, so it
   * relies on that mode's model having been loaded.
   */
  private void loadMoreItems(){
      if(mScreenMode == ScreenMode.CREDIT){
      loadCreditBalanceData(mCreditTransactions.getPagination().getNextPaginationDetail().getRequestParams());
    } else  if(mScreenMode == ScreenMode.CASH){
        loadCashBalanceData(mCashTransactions.getPagination().getNextPaginationDetail().getRequestParams());
    } else if(mScreenMode == ScreenMode.STORE_CREDIT){
        loadStoreCreditBalanceData(mStoreCreditTransactions.getPagination().getNextPaginationDetail().getRequestParams());
      }else if(mScreenMode == ScreenMode.PROPS){
          loadPropsBalanceData(mPropsTransactions.getPagination().getNextPaginationDetail().getRequestParams());
      }
      else{
      loadMainBalanceData(mMainTransactions.getPagination().getNextPaginationDetail().getRequestParams());
    }


  }
  /**
   * Base adapter for every mode. Its subclasses add no code and serve only as runtime type tags
   * that choose the backing list, the heading text and the amount format. Position 0 is a blank
   * spacer, position 1 the column heading, and later positions are transactions.
   */
  public class CashItemAdapter extends RecyclerView.Adapter<CashItemAdapter.TransactionViewHolder> {
      protected static final int VIEW_TYPE_BLANK_HEADER = 1;
      protected static final int VIEW_TYPE_TEXT_HEADER = 2;
      protected static final int VIEW_TYPE_LIST_ITEM = 3;

      @Override
      public int getItemCount() {
          int size = 0;
        // Subclasses are checked before the fallback because each one is also a CashItemAdapter;
        // only the plain adapter falls through to the cash list.
        if(this instanceof  CreditItemAdapter) {
          size =  mCreditTransactionsList.size();
        } else if(this instanceof  MainItemAdapter) {
          size = mMainTransactionsList.size();
        } else if(this instanceof StoreCreditItemAdapter){
          size = mStoreCreditTransactionsList.size();
        }else if(this instanceof PropsItemAdapter){
          size = mPropsTransactionsList.size();
        }else {
          size = mCashTransactionsList.size();
        }
        return size;
      }

      @Override
      public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
          View view = null;
          switch (viewType) {
              case VIEW_TYPE_BLANK_HEADER:
                  view = LayoutInflater.from(parent.getContext())
                          .inflate(R.layout.blank_view, parent, false);
                  /* only the plain cash adapter sits under the cash header */
                  if(getClass() == CashItemAdapter.class) {
                    view.setLayoutParams(new RecyclerView.LayoutParams(50, mCashHeaderHeight));
                  } else{
                    view.setLayoutParams(new RecyclerView.LayoutParams(50, mCreditHeaderHeight));
                  }
                  break;
              case VIEW_TYPE_TEXT_HEADER:
                  view = LayoutInflater.from(parent.getContext())
                          .inflate(R.layout.cash_item_header, parent, false);
                TextView textView = (TextView)view.findViewById(R.id.amount_header);

                // The heading names the unit for main, store credit and props lists; cash and
                // credit lists show just the amount label.
                if(this instanceof  MainItemAdapter) {
                  textView.setText(getString(R.string.amount) + " (" + getString(R.string.xnk_legacy)  + ")");
                } else if(this instanceof  StoreCreditItemAdapter){
                  textView.setText(getString(R.string.amount) + " (" + getString(R.string.xnk)  + ")");
                  }else if(this instanceof PropsItemAdapter){
                  textView.setText(getString(R.string.amount) + " (" + getString(R.string.props)  + ")");
                  }else{
                  textView.setText(getString(R.string.amount));
                }
                  break;
              case VIEW_TYPE_LIST_ITEM:
                  view = LayoutInflater.from(parent.getContext())
                          .inflate(R.layout.transaction_item, parent, false);
                  break;
              default:
                  break;
          }
          TransactionViewHolder transactionViewHolder = new TransactionViewHolder(view);

          return transactionViewHolder;
      }

      @Override
      public void onBindViewHolder(TransactionViewHolder holder, int position) {

          // Positions 0 and 1 hold null placeholders shown as header views, so only later
          // positions are bound.
          if (position > 1) {

            CashTransactionItem transaction;
            if(this instanceof  CreditItemAdapter) {
              transaction = mCreditTransactionsList.get(position);
            } else if(this instanceof  MainItemAdapter) {
              transaction = mMainTransactionsList.get(position);
            }
            else if(this instanceof  StoreCreditItemAdapter){
              transaction = mStoreCreditTransactionsList.get(position);
            } else if(this instanceof PropsItemAdapter){
              transaction = mPropsTransactionsList.get(position);
            }
            else{
              transaction = mCashTransactionsList.get(position);
            }
            holder.title.setText(transaction.getTitle());

            holder.desc.setText(transaction.getDescription());
            // The position stored as the tag is read back by mTransactionDetailsOnClickListener.
            holder.contentView.setTag(position);

            // Missing amounts or balances are shown as zero instead of failing during formatting.
            Money tempAmount =transaction.getAmount();
            if(tempAmount == null){
              tempAmount = new Money(BigInteger.ZERO, "");
            }
            Money tempBalnce =transaction.getBalance();
            if(tempBalnce == null){
              tempBalnce = new Money(BigInteger.ZERO, "");
            }
            String amount ,balance;
            // Negative amounts are shown in black; zero and positive amounts in green.
            if(tempAmount.getFractional().compareTo(BigInteger.ZERO) == -1){
              holder.amount.setTextColor(ContextCompat.getColor(BalanceManagementActivity.this,R.color.black));
            }else{
              holder.amount.setTextColor(ContextCompat.getColor(BalanceManagementActivity.this,R.color.button_green));

            }
            // Format per list: credits as comma-separated values, main and store credit through
            // getXNKString, props through getPropsString(true), and cash with cents.
            if(this instanceof CreditItemAdapter){
                amount = GardetraUtils.intToCommasSeparatedCurrencyString(tempAmount.getFractionalInt());
                balance = GardetraUtils.intToCommasSeparatedCurrencyString(tempBalnce.getFractionalInt());
            }
            else if(this instanceof MainItemAdapter){
              amount = tempAmount.getXNKString();
              balance = tempBalnce.getXNKString();
            }
            else if(this instanceof StoreCreditItemAdapter){
              amount = tempAmount.getXNKString();
              balance = tempBalnce.getXNKString();
            }else if(this instanceof PropsItemAdapter){
              amount = tempAmount.getPropsString(true);
              balance = tempBalnce.getPropsString(true);
            }
            else{
              amount = GardetraUtils.intToCurrencyWithCents(tempAmount.getFractionalInt());
              balance = GardetraUtils.intToCurrencyWithCents(tempBalnce.getFractionalInt());
            }
              holder.amount.setText(amount);

              holder.balance.setText(getString(R.string.balance) + " " + balance);

              String date ;
              // Only finalized transactions can link to details and show their balance and date.
              // Pending ones show the pending label and hide the chevron and the balance.
              if (transaction.isFinalized()){
                List<String> uris = transaction.getUris();
                Intent deepLinkIntent = DeepLinkUtils.getFirstSupportedDeepLink(BalanceManagementActivity.this, uris.toArray(new String[0]));

                // The chevron marks rows with a usable deep link. INVISIBLE rather than GONE keeps
                // its space, so rows stay aligned.
                if ((uris != null)
                  && (uris.size() > 0)
                  && (deepLinkIntent != null)) {
                  /* Has Link (either internal or external. check first supported URI) */
                  holder.contentView.setOnClickListener(mTransactionDetailsOnClickListener);
                  holder.chevron.setVisibility(View.VISIBLE);
                } else {
                  holder.chevron.setVisibility(View.INVISIBLE);
                }
                date = DateUtils.getDateOnlyStringOmitCurrentYear(transaction.getDate());
                holder.balance.setVisibility(View.VISIBLE);
              }
              else {
                holder.chevron.setVisibility(View.INVISIBLE);
                date = getString(R.string.pending);
                holder.balance.setVisibility(View.INVISIBLE);
              }

              holder.date.setText(date);
          }
      }

      @Override
      public int getItemViewType(int position) {
          // Every row after the two headers is a transaction item.
          int viewType = VIEW_TYPE_LIST_ITEM;

          if (position == 0) {
              viewType = VIEW_TYPE_BLANK_HEADER;
          } else if (position == 1) {
              viewType = VIEW_TYPE_TEXT_HEADER;
          }

          return viewType;
      }

      public class TransactionViewHolder extends RecyclerView.ViewHolder {
          public TextView amount;
          public TextView date;
          public TextView balance;
          public TextView desc;
          public TextView title;
          public ImageView chevron;
          public RelativeLayout contentView;

          /**
           * Looks up the row's views once per holder. For the two header rows these fields are
           * never read, because binding skips positions 0 and 1.
           */
          public TransactionViewHolder(View itemView) {
              super(itemView);
              amount = (TextView) itemView.findViewById(R.id.amount);
              date = (TextView) itemView.findViewById(R.id.date);
              balance = (TextView) itemView.findViewById(R.id.balance);
              title = (TextView) itemView.findViewById(R.id.title);
              desc = (TextView) itemView.findViewById(R.id.description);
              chevron = (ImageView) itemView.findViewById(R.id.chevron);
              contentView = (RelativeLayout)itemView.findViewById(R.id.content_view);
          }
      }


  }

  /**
   * Type tag for the credit list; all behaviour comes from the checks in CashItemAdapter.
   */
  public class CreditItemAdapter extends CashItemAdapter{

  }

  /**
   * Type tag for the main list, which is shown in the credit recycler view.
   */
  public class MainItemAdapter extends CashItemAdapter{

  }
    /**
     * Type tag for the store credit list, formatted through getXNKString.
     */
    public class StoreCreditItemAdapter extends CashItemAdapter{

    }
  /**
   * Type tag for the props list, formatted through getPropsString.
   */
  public class PropsItemAdapter extends CashItemAdapter{

  }
}
