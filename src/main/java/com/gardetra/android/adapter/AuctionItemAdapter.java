/*
 * Renders an auction's detail screen as a list of mixed rows. The activity builds tableviewModel,
 * and each entry's type ordinal picks one of the getView builders; most builders reuse the
 * recycled row through a holder kept in its tag. Every builder reads the auction from
 * activity.item, while the adapter keeps the image carousel position, the sliding window of
 * pagination dots, and the expanded or collapsed state of the description and of each update. Tap,
 * swipe and click handlers either change that state or call into the activity, then call
 * notifyDataSetChanged so every visible row is rebuilt from it. Comment handlers find their
 * comment through the CommentItemHolder stored as the tag of the tapped view, so each builder sets
 * those tags and indexes before any tap can reach them.
 */
package com.gardetra.android.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.gardetra.Gardetra.R;
import com.gardetra.android.application.AuctionItemActivity;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.ReloadWalletActivity;
import com.gardetra.android.application.WalletActivity;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.DateUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.AuctionShippingCost;
import com.gardetra.api.model.AuctionUpdateData;
import com.gardetra.api.model.CommentData;
import com.gardetra.api.model.Money;
import com.gardetra.api.model.UserProfileData;

import java.math.BigInteger;

/**
 * Relies on its base class for imageLoader, inflateWithRetry and baseOutOfMemoryHandler. The enum
 * AuctionItemActivity.TableCellViewType defines both the set of row kinds and their view type
 * numbers.
 */
public class AuctionItemAdapter extends GardetraBaseAdapter {

    /**
     * Tag passed to every log call in this class, so its messages can be filtered together.
     */
    private static final String      TAG                          = "AuctionItemAdapter";
    /**
     * Upper bound on dot views in the image pager; with more images than this, the dots show a
     * sliding window of image indexes. For example, 20 images give 12 dots covering, say, images 0
     * to 11, and the local dots array in getViewAuctionInfoTop is sized by this constant.
     */
    static final int                 MAX_PAGINATION_DOTS          = 12;

    /**
     * Owner of all data and actions used here. It is assigned once in the constructor, before any
     * row is built, and every listener dereferences it at tap time.
     */
    AuctionItemActivity              activity                     = null;
    /**
     * Rebuilt each time the top row is inflated. gestureListener reads this field on every touch,
     * so touches always go to the most recently created detector.
     */
    GestureDetector                  gestureDetector;
    /**
     * Touch listener placed on the main image view. It returns the detector's result, so the view
     * keeps receiving the rest of a gesture only when onDown accepted it.
     */
    View.OnTouchListener             gestureListener;

    /**
     * Starts true so the read-more button is shown until the first line count check in
     * updateViewOnReadMoreButton decides the description is short.
     */
    boolean                          isLongDesc                   = true;
    /**
     * Whether the long description is expanded. onClickReadMoreDesc flips it; resetAuctionDetails
     * and any change of isLongDesc force it back to false.
     */
    boolean                          isShowFullDesc;
    /**
     * Holder of the description row bound most recently. updateViewOnReadMoreButton measures
     * through it, so it stays null until that row is first built.
     */
    AuctionItemHolderDesc            auctionHolderDesc;
    /**
     * Per-update flags indexed like activity.item.updates. getViewUpdate allocates both arrays on
     * demand and reallocates them when the update count changes, which resets every flag to false.
     */
    boolean[]                        isLongUpdate                 = null;
    boolean[]                        isShowFullUpdate             = null;

    /**
     * Index into activity.item.images of the picture shown in the top row. getViewAuctionInfoTop
     * clamps it into range before use.
     */
    int                              currentImageIndex            = 0;
    /**
     * Inclusive range of image indexes that currently have a dot. The starting pair 0 and -1 is an
     * empty window; the first top row bind widens it to the number of dots, e.g. to 0..4 for five
     * images.
     */
    int                              imageIndexOfFirstPaginationDot = 0;
    int                              imageIndexOfLastPaginationDot = -1;

    /**
     * Turns touches on the main image into tap, swipe-left and swipe-right calls on the adapter. A
     * new instance is made for each inflated top row. Its distance threshold reads activity at
     * construction, which works because the constructor assigns activity before any row exists.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum gap in milliseconds, measured with System.currentTimeMillis, between two image
         * changes caused by swiping.
         */
        static final int MIN_LAGTIME_ON_SWIPE_EVENT = 250;
        /**
         * A swipe needs at least 15 dp of horizontal travel from where the finger went down,
         * converted to pixels once per detector.
         */
        final int swipeMinDistanceForScroll = activity.dp2pixel(15);

        /**
         * Time of the last scroll event that passed the distance test, whether or not it changed
         * the image. Starting at 0 makes the first swipe always pass the lag check.
         */
        private long lastSwipeTime = 0;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap opens the full image browser at the current picture; returning true reports
            // the tap as handled.
            onImageTap();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Accepting the down event makes the detector return true for ACTION_DOWN. The touch
            // listener then keeps the gesture, so later scroll and tap events reach this class.
            return true;
        }

        /**
         * e1 is the down event and e2 the latest move, so the distances below are totals since the
         * finger landed, not the per-event distanceX and distanceY arguments.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Mostly vertical drags are ignored: if vertical travel exceeds half the horizontal
            // travel, the method returns early. With 40 px horizontal travel, 25 px vertical
            // exceeds 20 and is dropped, while 15 px is accepted.
            try {

                // ignore vertical scroll
                if(Math.abs(e1.getY() - e2.getY()) > (Math.abs(e1.getX() - e2.getX()) / 2))
                    return false;

                long currentTime = System.currentTimeMillis();

                // right to left swipe
                if(e1.getX() - e2.getX() > swipeMinDistanceForScroll) {
                    // onScroll fires many times during one drag, and lastSwipeTime is refreshed on
                    // each qualifying event. A steady drag therefore advances only one image:
                    // events 16 ms apart keep resetting the timer, so another change needs a pause
                    // of more than 250 ms or a new drag.
                    if(currentTime - lastSwipeTime > MIN_LAGTIME_ON_SWIPE_EVENT) {
                        // A finger moving from right to left shows the next image.
                        onImageSwipeLeft();
                    }
                    // Updated even when the lag check failed; this is what keeps a long continuous
                    // drag from stepping through several images.
                    lastSwipeTime = currentTime;
                }

                // left to right swipe
                else if(e2.getX() - e1.getX() > swipeMinDistanceForScroll) {
                    if(currentTime - lastSwipeTime > MIN_LAGTIME_ON_SWIPE_EVENT) {
                        // A finger moving from left to right shows the previous image.
                        onImageSwipeRight();
                    }
                    lastSwipeTime = currentTime;
                }

            } catch(Exception e) {
                // Any exception while reading the events is printed, and the event is treated like
                // an unhandled scroll.
                e.printStackTrace();
            }

            // Always reports the scroll as not consumed; image changes happen only as side effects
            // of the calls above.
            return false;
        }
    }

    /**
     * Bound to the watch line only for logged-in viewers; the activity flips the watch state.
     */
    View.OnClickListener    onClickWatchInfo      = new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          activity.toggleWatchState();
                                                      }
                                                  };

    /**
     * Attached once, when the buyer row is inflated. Hides the soft keyboard before the activity
     * handles the request.
     */
    View.OnClickListener    onClickMoreCredits    = new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          activity.hideKeyboard(view);
                                                          activity.getMoreCredits();
                                                      }
                                                  };

    View.OnClickListener    onClickBuyCredits     = new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          activity.hideKeyboard(view);
                                                          activity.buyCredits();
                                                      }
                                                  };

    /**
     * Attached to the whole seller row. It reads the seller login and id at tap time, so it
     * follows whatever auction activity.item holds then.
     */
    View.OnClickListener    onClickSellerInfo     = new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          activity.viewUserProfile(activity.item.sellerLogin, activity.item.sellerId);
                                                      }
                                                  };

    /**
     * Opens the current high bidder's profile. Used on the winner line of the closed row and on
     * the bidder block of the seller row.
     */
    View.OnClickListener    onClickBidderInfo     = new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          activity.viewUserProfile(activity.item.bidderLogin, activity.item.bidderId);
                                                      }
                                                  };

    /**
     * Clickable span over the login and time part of the highest-bidder line in the bid history
     * row.
     */
    ClickableSpan           onClickHighBidderInfo = new ClickableSpan() {

                                                      @Override
                                                      public void onClick(View view) {
                                                          activity.viewUserProfile(activity.item.bidderLogin, activity.item.bidderId);
                                                      }

                                                      @Override
                                                      public void updateDrawState(TextPaint ds) {
                                                          // Drawn without underline and in teal, so the span
                                                          // looks like a name rather than a link.
                                                          ds.setUnderlineText(false);
                                                          ds.setColor(activity.getResources().getColor(R.color.teal_blue));
                                                      }
                                                  };

    /**
     * Opens the profile of the comment author, or of the reply author when the holder is a reply.
     * The moderator check reads the flag of whoever wrote the clicked comment or reply.
     */
    View.OnClickListener    onClickCommentToUserProfile = new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                activity.hideKeyboard(view);
                                                                // The avatar and login views carry the row's
                                                                // CommentItemHolder as their tag; a view without one
                                                                // is only logged.
                                                                CommentItemHolder holder = (CommentItemHolder) view.getTag();
                                                                if(holder != null) {
                                                                    GardetraUtils.logd(TAG, "Click comment: " + holder.commentIndex);
                                                                    // For replies, commentIndex still points at the
                                                                    // parent comment, and the reply is read from its
                                                                    // reply field.
                                                                    CommentData c = activity.item.comments[holder.commentIndex];
                                                                    // The moderator flag of whoever wrote the tapped
                                                                    // entry decides; for a moderator, the handler stops
                                                                    // here without opening a profile.
                                                                    if(holder.isReply ? c.reply.isCommenterModerator : c.isCommenterModerator) {
                                                                        GardetraUtils.logd(TAG, "Block moderator profile access");
                                                                        return;
                                                                    }
                                                                    if(holder.isReply) {
                                                                        activity.viewUserProfile(c.reply.commenterLogin,
                                                                                c.reply.commenterId);
                                                                    } else {
                                                                        activity.viewUserProfile(c.commenterLogin, c.commenterId);
                                                                    }
                                                                } else {
                                                                    GardetraUtils.logd(TAG, "Unknown comment clicked");
                                                                }
                                                            }
                                                        };

    View.OnClickListener    onClickReadMoreDesc   = new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          // Taps do nothing while the description is judged
                                                          // short, so short texts never toggle.
                                                          if(isLongDesc) {
                                                              // toggle isShowFullDesc
                                                              isShowFullDesc = !isShowFullDesc;
                                                              // Rebuilding the rows lets getViewAuctionInfoDesc
                                                              // apply the new line limit and button icon.
                                                              notifyDataSetChanged();
                                                          }
                                                      }
                                                  };

    View.OnClickListener    onClickReadMoreUpdate = new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          activity.hideKeyboard(view);
                                                          // The holder is the tag of the whole update row, and
                                                          // getViewUpdate rewrites its updateIndex on every
                                                          // bind. A recycled row therefore toggles the update
                                                          // it currently shows.
                                                          AuctionItemHolderUpdate holder = (AuctionItemHolderUpdate) view.getTag();
                                                          if(holder != null) {
                                                              int index = holder.updateIndex;
                                                              GardetraUtils.logv(TAG, "Toggle update: " + index);
                                                              // The flag arrays were sized when this row was
                                                              // bound, so the index is in range for the current
                                                              // update list. Only updates judged long can be
                                                              // expanded.
                                                              if(isLongUpdate[index]) {
                                                                  isShowFullUpdate[index] = !isShowFullUpdate[index];
                                                                  notifyDataSetChanged();
                                                              }
                                                          }
                                                      }
                                                  };

    View.OnClickListener    onClickBid            = new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          // Hides the soft keyboard before handing the bid to
                                                          // the activity.
                                                          activity.hideKeyboard(view);
                                                          try {
                                                              activity.enterBid();
                                                          } catch(Exception e) {
                                                              // Any exception from enterBid is shown to the user
                                                              // as an error message built from the
                                                              // auction_enter_bid string instead of propagating.
                                                              GardetraUtils.showErrorMessage(activity,
                                                                      activity.getResources().getString(R.string.auction_enter_bid));
                                                          }
                                                      }
                                                  };

    View.OnClickListener    onClickGIN            = new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          activity.hideKeyboard(view);
                                                          // Hides the keyboard and hands the get-it-now action
                                                          // to the activity's showVestaActivity.
                                                          activity.showVestaActivity();
                                                      }
                                                  };

    View.OnClickListener    onClickLoginToBid     = new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          activity.hideKeyboard(view);
                                                          // Used by the logged-out bid row; the activity runs
                                                          // its login-to-bid flow.
                                                          activity.loginToBid();
                                                      }
                                                  };

    View.OnClickListener    onClickMoreComments   = new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          activity.hideKeyboard(view);
                                                          // Asks the activity to load further comments for
                                                          // this auction.
                                                          activity.loadMoreComments();
                                                      }
                                                  };

    View.OnClickListener    onClickAddComment     = new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          // The same listener serves logged-in and logged-out
                                                          // viewers; only the button label differs, and the
                                                          // activity decides what a tap does.
                                                          activity.clickToAddComment();
                                                      }
                                                  };

    /**
     * Span over "reply" in a comment footer. A tapped span receives the footer TextView, whose tag
     * is the CommentItemHolder set in getViewComment.
     */
    ClickableSpan           onClickCommentToReply      = new ClickableSpan() {

                                                          @Override
                                                          public void onClick(View view) {
                                                              CommentItemHolder holder = (CommentItemHolder) view.getTag();
                                                              if(holder != null) {
                                                                  GardetraUtils.logd(TAG, "Click comment to reply: " + holder.commentIndex);
                                                                  // Only top-level comments get this span, so the
                                                                  // index names the comment being answered.
                                                                  activity.clickCommentToReply(holder.commentIndex);
                                                              } else {
                                                                  GardetraUtils.logd(TAG, "Unknown comment clicked");
                                                              }
                                                          }

                                                          @Override
                                                          public void updateDrawState(TextPaint ds) {
                                                              ds.setUnderlineText(false);
                                                              ds.setColor(activity.getResources().getColor(R.color.teal_blue));
                                                          }
                                                      };

    /**
     * Span over "hide" or "unhide". isReply tells the activity whether the parent comment or its
     * reply is meant.
     */
    ClickableSpan           onClickHideComment    = new ClickableSpan() {

                                                          @Override
                                                          public void onClick(View view) {
                                                              CommentItemHolder holder = (CommentItemHolder) view.getTag();
                                                              if(holder != null) {
                                                                  activity.clickHideComment(holder.commentIndex, holder.isReply);
                                                                  GardetraUtils.logd(TAG, "Click hide comment: " + holder.commentIndex);
                                                              } else {
                                                                  GardetraUtils.logd(TAG, "Unknown comment clicked");
                                                              }
                                                          }

                                                          @Override
                                                          public void updateDrawState(TextPaint ds) {
                                                              ds.setUnderlineText(false);
                                                              // Gray like the flag action, unlike the teal reply
                                                              // and profile spans.
                                                              ds.setColor(activity.getResources().getColor(R.color.lightgray));
                                                          }
                                                      };

    /**
     * Span over "like" or "unlike" in both comment and reply footers.
     */
    ClickableSpan           onClickLikeComment    = new ClickableSpan() {
                                                          @Override
                                                          public void onClick(View view) {
                                                              CommentItemHolder holder = (CommentItemHolder) view.getTag();
                                                              if(holder != null) {
                                                                  activity.clickLikeComment(holder.commentIndex, holder.isReply);
                                                                  GardetraUtils.logd(TAG, "Click like comment: " + holder.commentIndex);
                                                              } else {
                                                                  GardetraUtils.logd(TAG, "Unknown comment clicked");
                                                              }
                                                          }

                                                          @Override
                                                          public void updateDrawState(TextPaint ds) {
                                                              ds.setUnderlineText(false);
                                                              ds.setColor(activity.getResources().getColor(R.color.lightgray));
                                                              // Adds a highlight background behind the like text
                                                              // in addition to the gray color.
                                                              ds.bgColor = activity.getResources().getColor(R.color.highlight_blue_background);
                                                          }
                                                      };

    /**
     * Span over the "flagged" label shown once the viewer has flagged; a tap makes the same flag
     * call as the flag icon.
     */
    ClickableSpan          onClickFlagComment = new ClickableSpan() {

                                                    @Override
                                                    public void onClick(View view) {
                                                        CommentItemHolder holder = (CommentItemHolder) view.getTag();
                                                        if(holder != null) {
                                                            activity.clickFlagComment(holder.commentIndex, holder.isReply);
                                                            GardetraUtils.logd(TAG, "Click flag comment: " + holder.commentIndex);
                                                        } else {
                                                            GardetraUtils.logd(TAG, "Unknown comment clicked");
                                                        }
                                                    }

                                                    @Override
                                                    public void updateDrawState(TextPaint ds) {
                                                        ds.setUnderlineText(false);
                                                        ds.setColor(activity.getResources().getColor(R.color.lightgray));
                                                    }
                                                };

    /**
     * Listener for the flag icon, which carries the holder as its tag. It makes the same activity
     * call as onClickFlagComment.
     */
    View.OnClickListener    onClickFlagImage = new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        CommentItemHolder holder = (CommentItemHolder) v.getTag();
                                                        if(holder != null) {
                                                            activity.clickFlagComment(holder.commentIndex, holder.isReply);
                                                            GardetraUtils.logd(TAG, "Click flag comment: " + holder.commentIndex);
                                                        } else {
                                                            GardetraUtils.logd(TAG, "Unknown comment clicked");
                                                        }
                                                    }
                                                };

    View.OnClickListener    onClickDeleteAuction = new View.OnClickListener() {

                                                      @Override
                                                      public void onClick(View v) {
                                                          activity.hideKeyboard(v);
                                                          // Hides the keyboard, then lets the activity run its
                                                          // delete flow.
                                                          activity.deleteAuction();
                                                      }
                                                  };

    View.OnClickListener    onClickBidHistory   = new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Bound to the header of the bid history row.
                                                        activity.viewBidHistory();
                                                    }
                                                };

    View.OnClickListener    onClickReloadButton   = new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View v) {
                                                          // Opens the wallet reload screen with
                                                          // KEY_IS_BUYING_CREDITS_ON_BIDDING set to true. Its
                                                          // result comes back to the activity's
                                                          // onActivityResult under request code 147.
                                                          Intent i = new Intent(activity, ReloadWalletActivity.class);
                                                          i.putExtra("KEY_IS_BUYING_CREDITS_ON_BIDDING", true);
                                                          activity.startActivityForResult(i, 147);
                                                      }
                                                  };

    View.OnClickListener    onClickFreePointsButton     = new View.OnClickListener() {
                                                              @Override
                                                              public void onClick(View v) {
                                                                  // Opens the wallet screen with the offer_push extra
                                                                  // set; no result is requested.
                                                                  Intent i = new Intent(activity, WalletActivity.class);
                                                                  i.putExtra("offer_push", true);
                                                                  activity.startActivity(i);
                                                              }
                                                          };

    // ---------------------------------------------------------------------------
    /**
     * Shows the image at the given index and shifts the pagination dots as needed
     */
    public void displayAuctionImage(int index) {

        // Needs activity.item and its images array to be non-null.
        AuctionSearchData item = activity.item;

        // Out-of-range indexes are ignored without a redraw.
        if(index < 0 || index >= item.images.length)
            return;

        // ------------------------------------
        // update paging structure
        // ------------------------------------

        int paginationCapacity = imageIndexOfLastPaginationDot
                - imageIndexOfFirstPaginationDot + 1;

        // The window keeps its size while it moves. Take 20 images and dots 0..11, a size of 12:
        // index 0 pins the window to 0..11; index 19 pins it to 8..19; index 11 reaches the last
        // dot and shifts the window to 1..12; index 1 with the window at 1..12 shifts it back to
        // 0..11.
        if(index == 0) {
            imageIndexOfFirstPaginationDot = 0;
            // Jumping to the first image resets the window to start at 0.
            imageIndexOfLastPaginationDot = paginationCapacity - 1;
        } else if(index == item.images.length - 1) {
            // Jumping to the last image makes the window end at the final index.
            imageIndexOfLastPaginationDot = item.images.length - 1;
            imageIndexOfFirstPaginationDot = imageIndexOfLastPaginationDot
                    - paginationCapacity + 1;
        }
        // if within the last few dots, shift the pagination window right
        else if(index >= imageIndexOfLastPaginationDot
                && index < item.images.length - 1) {
            // Moves the window so the selected image sits one dot before the end, keeping a dot
            // for the next image in view.
            imageIndexOfLastPaginationDot = index + 1;
            imageIndexOfFirstPaginationDot = imageIndexOfLastPaginationDot
                    - paginationCapacity + 1;
        }
        // if within the first few dots, shift the pagination window left
        else if(index <= imageIndexOfFirstPaginationDot && index > 0) {
            // Mirror of the case above: the selected image sits one dot after the start.
            imageIndexOfFirstPaginationDot = index - 1;
            imageIndexOfLastPaginationDot = imageIndexOfFirstPaginationDot
                    + paginationCapacity - 1;
        }

        // Set even when the window did not move, i.e. when the index falls strictly inside it.
        currentImageIndex = index;

        // ----------------------------------------
        // re-render views
        // ----------------------------------------

        notifyDataSetChanged();
    }

    public void resetAuctionDetails() {
        // Collapses the description and redraws.
        isShowFullDesc = false;
        notifyDataSetChanged();
    }

    public void resetSellerProfile(UserProfileData userProfileData) {
        // Redraws every row; the seller row reads its data from activity.item.
        notifyDataSetChanged();
    }

    public AuctionItemAdapter(AuctionItemActivity activity) {
        super(activity);
        // The activity reference must be set before any row is built or any listener runs.
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // No rows until the activity has built its model.
        if(activity.tableviewModel == null)
            return 0;
        return activity.tableviewModel.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null.
        if(position < getCount())
            return activity.tableviewModel.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per enum constant, so recycled rows are only handed back to builders of
        // the same type. That keeps each builder's cast of the tag to its own holder class
        // matching.
        return AuctionItemActivity.TableCellViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal doubles as the view type. Out-of-range positions get -1, which getView
        // turns into a spacer row.
        if(position < getCount())
    	    return activity.tableviewModel.get(position).type.ordinal();
    	return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is selectable as a list item; all interaction goes through listeners on views
        // inside the rows.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // May be -1 for positions past the end.
        int index = getItemViewType(position);
        AuctionItemActivity.TableCellViewType[] values = AuctionItemActivity.TableCellViewType.values();

        // Guards the array lookup against -1 or any value outside the enum.
        if(index < values.length && index >= 0) {

            switch(values[index]) {
            case VIEW_TYPE_AUCTION_INFO_TOP:
                return getViewAuctionInfoTop(position, convertView);

            case VIEW_TYPE_AUCTION_INFO_TOP_DETAILS:
                return getViewAuctionInfoTopDetails(position, convertView);

            case VIEW_TYPE_AUCTION_INFO_BID_CLOSED:
                return getViewAuctionInfoBidClosed(position, convertView);

            case VIEW_TYPE_AUCTION_INFO_BID_NO_AUTH:
                return getViewAuctionInfoBidNoAuth(position, convertView);

            case VIEW_TYPE_AUCTION_INFO_BID_OR_GIN_BUYER:
                return getViewAuctionInfoBidOrGINBuyer(position, convertView);

            case VIEW_TYPE_AUCTION_INFO_BID_OR_GIN_SELLER:
                return getViewAuctionInfoBidOrGINSeller(position, convertView);

            case VIEW_TYPE_AUCTION_INFO_SELLER:
                return getViewAuctionInfoSeller(position, convertView);

            case VIEW_TYPE_AUCTION_INFO_SHIPPING:
                return getViewAuctionInfoShipping(position, convertView);

            case VIEW_TYPE_AUCTION_INFO_DESC:
                return getViewAuctionInfoDesc(position, convertView);

            case VIEW_TYPE_UPDATE_HEADER:
                return getViewUpdateHeader(position, convertView);

            case VIEW_TYPE_UPDATE:
                return getViewUpdate(position, convertView);

            case VIEW_TYPE_COMMENT_HEADER:
                return getViewCommentHeader(position, convertView);

            case VIEW_TYPE_COMMENT:
                return getViewComment(position, convertView);

            case VIEW_TYPE_COMMENT_REPLIED:
                return getViewCommentReplied(position, convertView);

            case VIEW_TYPE_MORE_COMMENTS:
                return getViewMoreComments(position, convertView);

            case VIEW_TYPE_NO_COMMENTS:
                return getViewNoComments(position, convertView);

            case VIEW_TYPE_ADD_COMMENT:
                return getViewAddComment(position, convertView);

            case VIEW_TYPE_AUCTION_SUBDUED_BUTTON:
                return getViewAuctionSubduedButton(position, convertView);

            case VIEW_TYPE_AUCTION_DELETE:
                return getViewAuctionDeleteButton(position, convertView);

            case VIEW_TYPE_BID_HISTORY:
                return getViewBidHistory(position, convertView);

             case VIEW_TYPE_RELATED:
                 return getViewRelated(position, convertView);
             case VIEW_TYPE_NATIVE_AD:
            	return getViewNativeAd(position, convertView);
            case VIEW_TYPE_RELOAD_BUTTON:
                return getViewReloadButton(position, convertView);
            case VIEW_TYPE_FREE_POINTS_BUTTON:
                return getViewFreePointsButton(position, convertView);
			default:
				break;
            }
        }

        // Reached for invalid types and for enum constants that have no case above.
        return getViewUnknownType(position, convertView);
    }

	/**
	 * Empty spacer row from space_footer; also stands in for a native ad that has not loaded.
	 */
	View getViewUnknownType(int position, View convertView) {
		View rowView = convertView;
		if(rowView == null) {
			rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewUnknownType", R.layout.space_footer, null);
		}
		return rowView;
	}

    /**
     * Builds the sized URL of one auction image. It returns an empty string when there is no item,
     * no images array, or the index is past the end, and the swipe handlers use that empty string
     * as their bounds check.
     */
    String getAuctionImageURL(int index) {

        AuctionSearchData item = activity.item;

        // is invalid index
        if(item == null || item.images == null || index >= item.images.length) {
            return "";
        }

        // The URL is requested at the image display size stored on the activity, the same size the
        // top row gives the image view.
        return GardetraUtils.getImageUrlWithSize(item.images[index].imageSrcUrl, activity.auctionImageDisplayWidth,
                activity.auctionImageDisplayHeight, "g");
    }

    /**
     * Builds the header row: title, main image, category icon and image pager. The pager shows
     * dots when their views could be built and otherwise a text such as 3/20. Once a row switches
     * to text, it stays in text mode for as long as it is reused, because the dot path only runs
     * when no text view exists.
     */
    View getViewAuctionInfoTop(int position, View convertView) {

        // ----------------------------------------
        // get holder
        // ----------------------------------------

        AuctionItemHolderTop holder;
        View rowView = convertView;

        // On first use of this row, fixed sizes and touch handling are set up; later binds reuse
        // them.
        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewAuctionInfoTop", R.layout.auction_item_top, null);
            holder = new AuctionItemHolderTop();
            holder.txtAuctionTitle = (TextView) rowView.findViewById(R.id.auction_title);
            holder.frAuctionImage = (FrameLayout) rowView.findViewById(R.id.fr_auction_image);
            holder.pbAuctionImage = (ProgressBar) rowView.findViewById(R.id.pb_auction_image);
            holder.imgAuctionImageFrame = (ImageView) rowView.findViewById(R.id.image_frame);
            holder.imgAuctionImage = (ImageView) rowView.findViewById(R.id.auction_image);
            holder.imgCategoryIcon = (ImageView) rowView.findViewById(R.id.auction_category_icon);
            holder.llPagination = (LinearLayout) rowView.findViewById(R.id.auction_images_pagination);

            //set image for image frame
            holder.imgAuctionImageFrame.setImageResource(R.drawable.bg_white_frame);

            //For authentic frame size, use wh of image frame.
            FrameLayout.LayoutParams frameLayoutParams =
                    new FrameLayout.LayoutParams(activity.auctionImageDisplayWidth
                            + activity.auctionImageDisplayFramePadding,
                            activity.auctionImageDisplayHeight
                                    + activity.auctionImageDisplayFramePadding);
            // The frame is larger than the image by the frame padding. For example, a 280 by 210
            // px image with 10 px padding gets a 290 by 220 px frame, so the frame shows around
            // the picture.
            frameLayoutParams.gravity = Gravity.CENTER;
            holder.imgAuctionImageFrame.setLayoutParams(frameLayoutParams);
            holder.imgAuctionImageFrame.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.imgAuctionImageFrame.setLayoutParams(frameLayoutParams);

            //For auction image use fixed wh.
            FrameLayout.LayoutParams imgLayoutParams = new FrameLayout.LayoutParams(
                    activity.auctionImageDisplayWidth,
                    activity.auctionImageDisplayHeight);
            imgLayoutParams.gravity = Gravity.CENTER;
            holder.imgAuctionImage.setLayoutParams(imgLayoutParams);
            // The image box has exactly the display size used to request the URL in
            // getAuctionImageURL.
            holder.imgAuctionImage.setScaleType(ImageView.ScaleType.FIT_CENTER); //Not to be cropped.
            holder.imgAuctionImage.setLayoutParams(imgLayoutParams);

            // A new detector for each inflated top row. The anonymous listener reads the
            // gestureDetector field on every touch rather than holding this instance.
            gestureDetector = new GestureDetector(activity, new MyGestureDetector(), null);
            gestureListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            };
            // Only the main image receives the touch listener; taps and swipes elsewhere in the
            // row are not seen by the detector.
            holder.imgAuctionImage.setOnTouchListener(gestureListener);

            // The holder is found again through the tag when the row is recycled.
            rowView.setTag(holder);
        } else {
            holder = (AuctionItemHolderTop) rowView.getTag();
        }

        // Hidden again on every bind; the image loader is given this bar for the load below.
        holder.pbAuctionImage.setVisibility(View.GONE);

        // ----------------------------------------
        // re-usable variables
        // ----------------------------------------

        // total number of images
        AuctionSearchData item = activity.item;
        // Assumes item.images is non-null whenever item is set.
        int numPhoto = item == null ? 0 : item.images.length;

        // pagination dots
        ImageView[] imgPaginationDots = new ImageView[MAX_PAGINATION_DOTS];
        // Set when the dot views in the row do not match the window and must be rebuilt.
        boolean reinitializePagination = false;
        TextView txtPaginationText     = null;
        
        // ----------------------------------------
        // initialize pagination dots
        // ----------------------------------------
        txtPaginationText = ((TextView) rowView.findViewById(R.id.image_pagination_text));
        
        // Dots are handled only when the row has no fallback text view, i.e. building its dots has
        // never failed.
        if (txtPaginationText == null) {
	        // For example, 20 photos give 12 dots and 3 photos give 3.
	        int numDotsToShow = Math.min(AuctionItemAdapter.MAX_PAGINATION_DOTS, numPhoto);
	        // A different child count, e.g. a recycled row built for an item with fewer images,
	        // forces a rebuild.
	        if (holder.llPagination.getChildCount() != numDotsToShow) {
	                reinitializePagination = true;
	        }
	        
	        if (imageIndexOfLastPaginationDot >= numPhoto) {
	            // If the window reaches past the last photo, it is pinned to the end: window 8..19
	            // with only 10 photos becomes 0..9.
	            imageIndexOfLastPaginationDot = numPhoto - 1;
	            imageIndexOfFirstPaginationDot = imageIndexOfLastPaginationDot - numDotsToShow + 1;
	        } else if (imageIndexOfFirstPaginationDot < 0) {
	            // A negative start pins the window to the beginning.
	            imageIndexOfFirstPaginationDot = 0;
	            imageIndexOfLastPaginationDot = numDotsToShow - 1;
	        } else {
	            // Otherwise the start is kept and the window is sized to the dot count; the
	            // initial 0..-1 becomes 0..4 for five photos.
	            imageIndexOfLastPaginationDot = imageIndexOfFirstPaginationDot + numDotsToShow - 1;
	        }
	        
	        // When the counts match, each dot is looked up by the id named image_pagination_dot
	        // plus first+i; any view not found forces a rebuild.
	        if (!reinitializePagination) {
	            Resources res = activity.getResources();
	            String package_name = activity.getPackageName();
	            for (int i = 0; i < numDotsToShow; i++) {
	                ImageView v = (ImageView) rowView.findViewById(res.getIdentifier(
	                        "image_pagination_dot" + (imageIndexOfFirstPaginationDot + i), "id", package_name));
	                if (v == null) {
	                    reinitializePagination = true;
	                    break;
	                } else
	                    imgPaginationDots[i] = v;
	            }
	        }
        }

        // Rebuild: clear the row and the local array, then inflate one dot per window slot.
        if(reinitializePagination) {
            // CLEAN UP pagination image dot structure
            holder.llPagination.removeAllViews();
            for(int i = 0; i < MAX_PAGINATION_DOTS; i++) {
                imgPaginationDots[i] = null;
            }

            Resources res = activity.getResources();
            String package_name = activity.getPackageName();
            boolean error = false;

            // Runs last-first+1 times, which equals the dot count set just above.
            for(int i = 0; i <= imageIndexOfLastPaginationDot - imageIndexOfFirstPaginationDot; i++) {
                try {
                    // Inflated with the pager as parent for its layout params but not attached, so
                    // the addView below attaches it.
                    ImageView dot = (ImageView) inflateWithRetry(activity, "AuctionItemAdapter.getViewInfoTopPaginationDot", R.layout.image_pagination_dot, holder.llPagination, false);
                    if(dot != null) {
                        // Dots get ids from their slot number 0, 1, 2 and so on, not from image
                        // indexes.
                        dot.setId(res.getIdentifier("image_pagination_dot" + i,
                                "id", package_name));
                        holder.llPagination.addView(dot);
                        imgPaginationDots[i] = dot;
                    } else {
                        // A null inflation is tracked as an out-of-memory event and ends the loop.
                        GardetraUtils.trackEvent(activity, "error", "out_of_memory", "AuctionItemAdapter.getViewAuctionInfoTop.imgPaginationDots.inflatedButNoDot", activity.gardetraApp.getMaxMemory());
                        error = true;
                        break;
                    }
                } catch(Exception e) {
                    // An exception during inflation is tracked the same way and also ends the
                    // loop.
                    GardetraUtils.trackEvent(activity, "error", "out_of_memory", "AuctionItemAdapter.getViewAuctionInfoTop.imgPaginationDots.create", activity.gardetraApp.getMaxMemory());
                    error = true;
                    break;
                }
            }

            // Any failure switches the pager to a single text view.
            if(error) {

                // remove all imageviews
                holder.llPagination.removeAllViews();
                for(int i = 0; i < MAX_PAGINATION_DOTS; i++) {
                    imgPaginationDots[i] = null;
                }

                // Created with the image_pagination_text id, so later binds find it through
                // findViewById and skip the dot path.
                txtPaginationText = new TextView(activity);
                txtPaginationText.setId(R.id.image_pagination_text);
                txtPaginationText
                        .setTextColor(res.getColor(R.color.darkgray));
                holder.llPagination.addView(txtPaginationText);
            }
        }

        // ----------------------------------------
        // render auction items
        // ----------------------------------------
        
        if(item != null) {

            // Clamps the current image to the new item: index 7 with 3 images becomes 2, and with
            // no images it becomes 0.
            if(currentImageIndex >= numPhoto)
                currentImageIndex = Math.max(numPhoto - 1, 0);
            else if(currentImageIndex < 0)
                currentImageIndex = 0;

            holder.txtAuctionTitle.setText(item.title);

            // ------------------------------------
            // no photo mode
            // ------------------------------------

            if(item.images.length == 0) {
                // With no photos the image frame is hidden; the pager then has no dots, and no
                // position text is set.
                holder.frAuctionImage.setVisibility(View.GONE);
            }

            // otherwise ...
            else {
                holder.frAuctionImage.setVisibility(View.VISIBLE);
                // ------------------------------------
                // access category resource
                // ------------------------------------

                int categoryResID = 0;

                // if category exists
                if(item.categoryPath != null && item.categoryPath.length > 0) {
                    // Looks for a drawable named category_ plus the first category id;
                    // getIdentifier returns 0 when none exists.
                    categoryResID = activity.getResources().getIdentifier("drawable/category_" + item.categoryPath[0].categoryId, null, activity.getPackageName());
                }
                // set category icon
                try {
                    // Zero or missing ids fall back to the category_21 drawable.
                    if(categoryResID <= 0) {
                        categoryResID = R.drawable.category_21;
                    }

                    holder.imgCategoryIcon.setImageResource(categoryResID);
                } catch(Throwable e) {
                    // Only out-of-memory errors are reported to the base handler; other throwables
                    // are swallowed and the icon is left as it was.
                    if(e instanceof OutOfMemoryError) {
                        baseOutOfMemoryHandler(activity, "AuctionItemAdapter.getViewAuctionInfoTop.categoryIcon");
                    }
                }

                // --------------------------------------------------
                // only set image if url is not empty
                // --------------------------------------------------

                // render image if exists
                if(getAuctionImageURL(currentImageIndex).length() > 0) {
                	try {
                        // Loads the picture into the main image within a bound of 280 by 210 dp,
                        // converted by dp2pixel, and hands the progress bar to the loader. The
                        // surrounding check skips the load when getAuctionImageURL returns an
                        // empty string.
                        imageLoader.DisplayImage(getAuctionImageURL(currentImageIndex), holder.imgAuctionImage, 0, holder.pbAuctionImage, activity.dp2pixel(280), activity.dp2pixel(210));
                    } catch(Throwable e) {
                        if(e instanceof OutOfMemoryError) {
                            baseOutOfMemoryHandler(activity, "AuctionItemAdapter.getViewAuctionInfoTop.imgAuctionImage");
                        }
                    }

                    // cache next image

                    if(currentImageIndex + 1 < item.images.length) {
                        // Prefetches only the next image, the one a left swipe would show.
                        imageLoader.cacheImage(getAuctionImageURL(currentImageIndex + 1));
                    }

                    // --------------------------------------------------
                    // render pagination dots
                    // --------------------------------------------------

                    if (txtPaginationText == null) {

                        // Separate from the rebuild flag above; set if any dot in the window
                        // cannot be drawn.
                        boolean error = false;

                        for(int i = imageIndexOfFirstPaginationDot; i <= imageIndexOfLastPaginationDot; i++) {
                            // Dots are stored by slot, so image index i maps to slot i minus the
                            // window start.
                            ImageView dot = imgPaginationDots[i- imageIndexOfFirstPaginationDot];
                            if(dot != null) {
                                try {
                                    // The dot for the current image is active and the rest
                                    // inactive; if the current image lies outside the window, no
                                    // dot is active.
                                    dot.setImageResource(i == currentImageIndex ? R.drawable.auction_active_image_dot : R.drawable.auction_inactive_image_dot);
                                } catch(Throwable e) {
                                    if(e instanceof OutOfMemoryError) {
                                        baseOutOfMemoryHandler(activity, "AuctionItemAdapter.getViewAuctionInfoTop.imgPaginationDots.render");
                                    }
                                    error = true;
                                    break;
                                }
                            } else {
                                // A missing slot is tracked as an out-of-memory event and triggers
                                // the text fallback.
                                GardetraUtils.trackEvent(activity, "error", "out_of_memory",
                                        "AuctionItemAdapter.getViewAuctionInfoTop.imgPaginationDots.missing", activity.gardetraApp.getMaxMemory());
                                error = true;
                                break;
                            }
                        }

                        // Same fallback as during the rebuild: drop the dots and show text
                        // instead.
                        if(error) {
                            // remove all imageviews
                            holder.llPagination.removeAllViews();
                            for(int i = 0; i < MAX_PAGINATION_DOTS; i++) {
                                imgPaginationDots[i] = null;
                            }

                            txtPaginationText = new TextView(activity);
                            txtPaginationText.setId(R.id.image_pagination_text);
                            txtPaginationText.setTextColor(activity.getResources().getColor(R.color.darkgray));
                            holder.llPagination.addView(txtPaginationText);
                        }
                    }

                    // --------------------------------------------------
                    // render pagination text
                    // --------------------------------------------------

                    if(txtPaginationText != null) {
                        // Shows a one-based position; image index 2 of 20 reads 3/20.
                        txtPaginationText.setText((currentImageIndex + 1) + "/" + item.images.length);
                    }
                }
            }
        }

        return rowView;
    }

    /**
     * Builds the countdown, end time and watch line. Unlike most builders, it reads activity.item
     * without a null check, so this row needs item to be set.
     */
    View getViewAuctionInfoTopDetails(int position, View convertView) {

        View rowView = convertView;
        AuctionItemHolderTopDetails holder;

        if(rowView == null) {

            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewAuctionInfoTopDetails", R.layout.auction_item_top_details, null);

            holder = new AuctionItemHolderTopDetails();
            holder.txtTimeLeft = ((TextView) rowView.findViewById(R.id.item_status_description));
            holder.txtEndTime = ((TextView) rowView.findViewById(R.id.auction_end_time));
            holder.txtWatching = ((TextView) rowView.findViewById(R.id.text_watching));

            rowView.setTag(holder);
        } else {
            holder = (AuctionItemHolderTopDetails) rowView.getTag();
        }

        // ------------------------------------
        // render auction item
        // ------------------------------------

        AuctionSearchData item = activity.item;

        // Both texts come from helper formatters given the item and its end time.
        holder.txtTimeLeft.setText(GardetraUtils.getCountDownString(item));
        holder.txtEndTime.setText(DateUtils.getFullDateTimeTwoLineString(item.endTime));

        // Closed auctions show no watch line.
        if(item.isClosed) {
            holder.txtWatching.setVisibility(View.GONE);
        } else {
            // set visible first
            holder.txtWatching.setVisibility(View.VISIBLE);
            String watchingDesc = "";
            // for logged in users
            if(GardetraUserManager.getInstance().isLoginGardetra()) {
                // Logged-in viewers get a tappable watch action followed by the watcher count.
                String watchingText = "";

                // compose layout
                if(item.isWatching) {
                    watchingText = activity.getResources().getString(
                            R.string.auction_watching_title);
                } else {
                    watchingText = activity.getResources().getString(
                            R.string.auction_watch_title);
                }

                // For 12 watchers this yields " (12 " plus the auction_watching string plus ")".
                watchingDesc = " (" + item.watcherCount + " " + activity.getResources().getString(R.string.auction_watching) + ")";
                // The action word, a space, then the count in parentheses.
                SpannableString ss = new SpannableString(watchingText + " "
                        + watchingDesc);
                // Bold and teal cover only the action word, so the count keeps the plain style.
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        watchingText.length(), 0);
                ss.setSpan(
                        new ForegroundColorSpan(activity.getResources()
                                .getColor(R.color.teal_blue)), 0,
                        watchingText.length(), 0);
                holder.txtWatching.setText(ss);
                // The whole line toggles watching.
                holder.txtWatching.setOnClickListener(onClickWatchInfo);
            } else {
                // displays watching description without "watching" button
                watchingDesc = item.watcherCount + " "
                        + activity.getResources().getString(R.string.auction_watching);
                // Logged-out viewers see only the count.
                holder.txtWatching.setText(watchingDesc);
                // Cleared so a reused row does not keep the toggle from a logged-in bind.
                holder.txtWatching.setOnClickListener(null);
            }
        }

        return rowView;
    }

    /**
     * Shows the outcome of a closed auction. There is no holder, so the text view is looked up on
     * every bind.
     */
    View getViewAuctionInfoBidClosed(int position, View convertView) {

        View rowView = convertView;
        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewAuctionInfoBidClosed", R.layout.auction_item_bid_closed, null);
        }

        TextView txtAuctionEndWinner = ((TextView) rowView.findViewById(R.id.text_auction_end_winner));

        AuctionSearchData item = activity.item;
        if(item != null) {
            // A non-empty bidder login means someone holds the winning bid.
            boolean ended = (item.bidderLogin == null || item.bidderLogin.equals("")) ? false : true;

            if(ended) {

                String strLabel = activity.getResources().getString(R.string.auction_winner_title) + ": ";
                // The label, a colon and a space, then the winner's login, with only the login
                // colored.
                SpannableString winning = new SpannableString(strLabel + item.bidderLogin);

                // sets color of bidder login name
                winning.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.teal_blue)),
                        strLabel.length(), winning.length(), 0);

                txtAuctionEndWinner.setText(winning);
                // The winner line opens the bidder's profile.
                txtAuctionEndWinner.setOnClickListener(onClickBidderInfo);

            } else {
                txtAuctionEndWinner.setText(activity.getResources().getString(R.string.auction_no_bids));
                txtAuctionEndWinner.setOnClickListener(null);
                // Both the listener and the clickable flag are cleared, so a reused row does not
                // react to taps.
                txtAuctionEndWinner.setClickable(false);
            }
        }
        return rowView;
    }

    /**
     * Logged-out bid row; everything in it is set up only when the row is first inflated.
     */
    View getViewAuctionInfoBidNoAuth(int position, View convertView) {

        View rowView = convertView;
        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewAuctionInfoBidNoAuth", R.layout.auction_item_bid_no_auth, null);

            Button loginButton = (Button) rowView.findViewById(R.id.button_login);
            // The login button starts the activity's login-to-bid flow.
            loginButton.setOnClickListener(onClickLoginToBid);
            TextView joinFreeText = (TextView) rowView.findViewById(R.id.join_text);
            // Read from the application's money constants under the bonuses.signup key, once per
            // inflation.
            Money signupInk = GardetraApplication.getInstance().getGardetraMoneyConstant("bonuses.signup");
            // The join text gets the amount only when the fractional value is above zero;
            // otherwise the layout's own text stays.
            if(signupInk.getFractional().compareTo(BigInteger.ZERO) > 0) {
            	// auction_join_free is a format string whose placeholder receives the amount with
            	// its currency.
            	joinFreeText.setText(String.format(activity.getString(R.string.auction_join_free), GardetraUtils.moneyToNumberWithCurrencyString(signupInk)));
            }
        }
        return rowView;
    }

    /**
     * Buyer view of the bid and get-it-now offers, with a button for each.
     */
    View getViewAuctionInfoBidOrGINBuyer(int position, View convertView) {

        View rowView = convertView;
        AuctionItemHolderBidBuyer holder;

        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewAuctionInfoBidOrGINBuyer", R.layout.auction_item_bid_or_gin_buyer, null);
            holder = new AuctionItemHolderBidBuyer();
            holder.txtBidAmount = ((TextView) rowView.findViewById(R.id.text_bid));
            holder.txtNumBids = ((TextView) rowView.findViewById(R.id.text_num_bids));
            holder.btnBid = ((Button) rowView.findViewById(R.id.button_bid));
            holder.txtGINAmount = ((TextView) rowView.findViewById(R.id.text_gin));
            holder.btnGIN = ((Button) rowView.findViewById(R.id.button_gin));
            holder.txtAvailableCredits = ((TextView) rowView.findViewById(R.id.text_available_credits));
            holder.bidContainer = (RelativeLayout) rowView.findViewById(R.id.layout_bid);
            holder.ginContainer = (RelativeLayout) rowView.findViewById(R.id.layout_gin);
            holder.getMoreCreditTv = (TextView) rowView.findViewById(R.id.get_more_credits_text);
            holder.getMoreCreditTv.setOnClickListener(onClickMoreCredits);
            holder.balanceDescTv = (TextView) rowView.findViewById(R.id.balance_desc);
            holder.btnBid.setOnClickListener(onClickBid);
            holder.btnGIN.setOnClickListener(onClickGIN);

            rowView.setTag(holder);
        } else {
            holder = (AuctionItemHolderBidBuyer) rowView.getTag();
        }

        // ------------------------------------
        // render auction item
        // ------------------------------------

        AuctionSearchData item = activity.item;
        // This row's model entry supplies the bid button label.
        AuctionItemActivity.TableCellViewItem tblItem = (AuctionItemActivity.TableCellViewItem) getItem(position);

        if(item != null) {

            View availableCreditsContainer = rowView.findViewById(R.id.available_credits_container);
            // Hidden on every bind.
            availableCreditsContainer.setVisibility(View.GONE);

            // bid offer
            if(item.isOfferBid) {
                holder.bidContainer.setVisibility(View.VISIBLE);
                // The label comes from the model entry's bidBtnText value.
                holder.btnBid.setText(tblItem.model.get("bidBtnText"));
                // Amounts in the ink currency use the legacy formatter, and any other currency
                // type uses the current one; the same choice repeats for every amount below.
                if(item.currencyType.equals("ink")) {
                	holder.txtBidAmount.setText(GardetraUtils.moneyToNumberWithLegacyCurrencyString(item.currentBid));
                } else {
                	holder.txtBidAmount.setText(GardetraUtils.moneyToNumberWithCurrencyString(item.currentBid));
                }
                holder.btnBid.setOnClickListener(onClickBid);

                // A count of 0 shows no_bids and 1 shows one_bid; larger counts show the formatted
                // number followed by the bids string.
                if(item.bidCount == 0) {
                    holder.txtNumBids.setText(activity.getString(R.string.no_bids));
                } else {
                    holder.txtNumBids.setText(item.bidCount == 1 ? activity.getString(R.string.one_bid) : GardetraUtils.intToCommasSeparatedCurrencyString(item.bidCount) + " "
                            + activity.getString(R.string.bids));
                }
            } else {
                holder.bidContainer.setVisibility(View.GONE);
            }

            // gin offer
            if(item.isOfferGIN && item.isActiveGIN) {

                // Shown only when the get-it-now offer exists and is active.
                holder.ginContainer.setVisibility(View.VISIBLE);
                if(item.currencyType.equals("ink")) {
                	holder.txtGINAmount.setText(GardetraUtils.moneyToNumberWithLegacyCurrencyString(item.ginAmount));
                } else {
                	holder.txtGINAmount.setText(GardetraUtils.moneyToNumberWithCurrencyString(item.ginAmount));
                }
                String balanceDesc = getBalanceDescription();
                holder.balanceDescTv.setText(balanceDesc);

                // Button label and listener are reapplied on every bind.
                holder.btnGIN.setText(R.string.gin_cap);
                holder.btnGIN.setOnClickListener(onClickGIN);
            } else {
                holder.ginContainer.setVisibility(View.GONE);
            }
        }
        return rowView;
    }

    /**
     * Seller view of the same offers: current bid, high bidder and get-it-now state, with no
     * action buttons.
     */
    View getViewAuctionInfoBidOrGINSeller(int position, View convertView) {

        View rowView = convertView;
        AuctionItemHolderBidSeller holder;

        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewAuctionInfoBidOrGINSeller", R.layout.auction_item_bid_or_gin_seller, null);
            holder = new AuctionItemHolderBidSeller();
            holder.txtBidAmount = ((TextView) rowView.findViewById(R.id.text_bid));
            holder.txtNumBids = ((TextView) rowView.findViewById(R.id.text_num_bids));
            holder.txtGINAmount = ((TextView) rowView.findViewById(R.id.text_gin));
            holder.txtGINstatus = ((TextView) rowView.findViewById(R.id.text_gin_status));
            holder.txtBidder = ((TextView) rowView.findViewById(R.id.txt_bidder));
            holder.txtBidderStatus = ((TextView) rowView.findViewById(R.id.txt_bidder_status));
            holder.imgBidder = ((ImageView) rowView.findViewById(R.id.bidders_avatar));
            holder.rlBid = (RelativeLayout) rowView.findViewById(R.id.layout_bid);
            holder.rlGin = (RelativeLayout) rowView.findViewById(R.id.layout_gin);
            holder.rlBidder = (RelativeLayout) rowView.findViewById(R.id.bidder_layout);

            rowView.setTag(holder);
        } else {
            holder = (AuctionItemHolderBidSeller) rowView.getTag();
        }

        // ------------------------------------
        // render auction item
        // ------------------------------------

        AuctionSearchData item = activity.item;

        if(item != null) {

            // bid offer
            if(item.isOfferBid) {
                holder.rlBid.setVisibility(View.VISIBLE);
                if(item.currencyType.equals("ink")) {
                	holder.txtBidAmount.setText(GardetraUtils.moneyToNumberWithLegacyCurrencyString(item.currentBid));
                } else {
                	holder.txtBidAmount.setText(GardetraUtils.moneyToNumberWithCurrencyString(item.currentBid));
                }

                // Without bids, the bidder block is hidden and its listener removed.
                if(item.bidCount == 0) {
                    holder.rlBidder.setVisibility(View.GONE);
                    holder.rlBidder.setOnClickListener(null);
                    holder.txtNumBids.setText(activity.getString(R.string.no_bids));
                } else {
                    // With bids, the block shows the bidder's login, avatar and role, and opens
                    // the bidder's profile on tap.
                    holder.rlBidder.setVisibility(View.VISIBLE);
                    holder.rlBidder.setOnClickListener(onClickBidderInfo);
                    holder.txtNumBids.setText(item.bidCount == 1 ? activity.getString(R.string.one_bid) : GardetraUtils.intToCommasSeparatedCurrencyString(item.bidCount) + " "
                                    + activity.getString(R.string.bids));
                    holder.txtBidder.setText(item.bidderLogin);
                    // A closed auction labels the bidder as winner, an open one as current high
                    // bid.
                    if(item.isClosed) {
                        holder.txtBidderStatus.setText(activity.getString(R.string.winner));
                    } else {
                        holder.txtBidderStatus.setText(activity.getString(R.string.current_high_bid));
                    }
                    // Avatar requested as a square of user_avatar_size, with the default avatar as
                    // placeholder.
                    imageLoader.DisplayImage(GardetraUtils.getImageUrlWithSize(item.bidderThumbUrl,
                            activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size),
                            activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size), "c"),
                            holder.imgBidder, R.drawable.default_avatar50x50);
                }
            } else {
                holder.rlBid.setVisibility(View.GONE);
            }

            // gin offer
            if(item.isOfferGIN) {

                // The status line starts visible and is hidden again below for an open, active
                // offer.
                holder.rlGin.setVisibility(View.VISIBLE);
                holder.txtGINstatus.setVisibility(View.VISIBLE);
                if(item.currencyType.equals("ink")) {
                	holder.txtGINAmount.setText(GardetraUtils.moneyToNumberWithLegacyCurrencyString(item.ginAmount));
                } else {
                	holder.txtGINAmount.setText(GardetraUtils.moneyToNumberWithCurrencyString(item.ginAmount));
                }
                
                // render GIN state
                if(item.isClosed) {

                    // Closed: tells whether the offer was used.
                    if(item.isUsedGIN) {
                        holder.txtGINstatus.setText(activity.getString(R.string.get_it_now));
                    } else {
                        holder.txtGINstatus.setText(activity.getString(R.string.gin_not_used));
                    }
                } else if(!item.isActiveGIN) {
                    // Open but not active: marked disabled.
                    holder.txtGINstatus.setText(activity.getString(R.string.gin_disabled));
                } else {
                    // Open and active needs no status line.
                    holder.txtGINstatus.setVisibility(View.GONE);
                }
            } else {
                holder.rlGin.setVisibility(View.GONE);
            }
        }
        return rowView;
    }

    /**
     * Seller summary with name, feedback, fan count and avatar; tapping anywhere on the row opens
     * the seller's profile.
     */
    View getViewAuctionInfoSeller(int position, View convertView) {

        View rowView = convertView;
        AuctionItemHolderSeller holder;

        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewAuctionInfoSeller", R.layout.auction_item_seller, null);
            holder = new AuctionItemHolderSeller();
            holder.imgSellerAvatar = (ImageView) rowView.findViewById(R.id.seller_avatar);
            holder.txtSellerId = ((TextView) rowView.findViewById(R.id.seller_name));
            holder.txtSellerFeedback = ((TextView) rowView.findViewById(R.id.seller_feedback_text));
            holder.txtSellerFanCount = ((TextView) rowView.findViewById(R.id.seller_fan_count_text));
            rowView.setOnClickListener(onClickSellerInfo);

            rowView.setTag(holder);
        } else {
            holder = (AuctionItemHolderSeller) rowView.getTag();
        }

        // ------------------------------------
        // render auction item
        // ------------------------------------

        AuctionSearchData item = activity.item;
        if(item != null) {
            
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // The login, followed by a span for the seller's props level.
            ssb.append(item.sellerLogin);
            ssb.append(GardetraUtils.getPropsTagSpan(activity, item.sellerPropsLevel, false));
            holder.txtSellerId.setText(ssb);

            // Without feedback this shows profile_no_feedback. Otherwise it shows the count in
            // parentheses, then the positive percentage: 57 ratings at 98 percent read "(57) 98%".
            if(item.sellerFeedbackCount == 0) {
                holder.txtSellerFeedback.setText(activity.getResources().getString(R.string.profile_no_feedback));
            } else {
                holder.txtSellerFeedback.setText(String.format("(%s) %d%%", GardetraUtils.intToCommasSeparatedCurrencyString(item.sellerFeedbackCount), item.sellerPositiveFeedbackPercentage));
            }

            // The singular unit is used only for exactly one fan; zero and every other count use
            // the plural.
            if(item.sellerFanCount == 1) {
                holder.txtSellerFanCount.setText(String.format("%s %s", GardetraUtils.intToCommasSeparatedCurrencyString(item.sellerFanCount),
                        activity.getResources().getString(R.string.profile_fan_unit_singular)));
            } else {
                holder.txtSellerFanCount.setText(String.format("%s %s", GardetraUtils.intToCommasSeparatedCurrencyString(item.sellerFanCount),
                        activity.getResources().getString(R.string.profile_fan_unit_plural)));
            }

            // Only a non-empty thumbnail URL is loaded; otherwise the avatar view is left
            // unchanged.
            if(item.sellerThumbUrl != null && item.sellerThumbUrl.length() > 0) {
                try {
                    imageLoader.DisplayImage(GardetraUtils.getImageUrlWithSize(item.sellerThumbUrl,
                            activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size),
                            activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size), "c"),
                            holder.imgSellerAvatar, R.drawable.default_avatar50x50);
                } catch(Throwable e) {
                    // Only out-of-memory errors are reported; other throwables are dropped.
                    if(e instanceof OutOfMemoryError) {
                        baseOutOfMemoryHandler(activity, "AuctionItemAdapter.getViewAuctionInfoSeller.seller");
                    }
                }
            }
        }
        return rowView;
    }

    /**
     * Shipping summary: either a digital delivery label, or one line per shipping destination and
     * cost followed by the item location, plus an optional fulfiller logo.
     */
    View getViewAuctionInfoShipping(int position, View convertView) {

        View rowView = convertView;
        AuctionItemHolderShipping holder;

        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewAuctionInfoShipping", R.layout.auction_item_shipping, null);
            holder = new AuctionItemHolderShipping();
            holder.txtShippingInfo = (TextView) rowView.findViewById(R.id.shipping_info);
            holder.contentView = (RelativeLayout) rowView.findViewById(R.id.content_view);
            holder.imgFulfillerLogo = (ImageView) rowView.findViewById(R.id.fulfiller_logo);
            rowView.setTag(holder);
        } else {
            holder = (AuctionItemHolderShipping) rowView.getTag();
        }

        AuctionSearchData item = activity.item;

        if(item != null) {

            // Besides marking span starts, a value above 0 shows that a line has already been
            // appended, so the next one needs a newline.
            int startIndex = -1;
            int endIndex = -1;
            // Costs and the location value are drawn in red.
            int shippingCostColor = activity.getResources().getColor(R.color.red);
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            // is digital delivery
            if(item.isDigitalDelivery) {
                int labelColor = activity.getResources().getColor(R.color.darkgray);
                ssb.append(activity.getResources().getString(R.string.auction_digital));
                // Bold dark gray covers the whole label.
                int labelLength = ssb.length();
                ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, labelLength, 0);
                ssb.setSpan(new ForegroundColorSpan(labelColor), 0, labelLength, 0);
            } else {
                // Each entry adds "location:  cost", with only the cost colored.
                for(AuctionShippingCost cost : item.shippings) {
                    // Before the first entry startIndex is -1, so no newline is added; after it,
                    // startIndex points past the label and is above 0.
                    if(startIndex > 0)
                        ssb.append("\n");
                    ssb.append(cost.locationName + ":  ");
                    startIndex = ssb.length();
                    ssb.append(GardetraUtils
                            .displayShippingString(cost.shippingCost));
                    endIndex = ssb.length();
                    ssb.setSpan(new ForegroundColorSpan(shippingCostColor),
                            startIndex, endIndex, 0);
                }

                // The item location is appended after the shipping lines when it is non-empty;
                // local pickup switches its label.
                if(item.locationName.length() > 0) {

                    // A newline is added only if a shipping line came first.
                    if(startIndex > 0)
                        ssb.append("\n");

                    String strLabelItemLocation = item.isLocalPickup ? activity.getResources().getString(
                            R.string.auction_local)
                            + ": "
                            : activity.getResources().getString(R.string.auction_location)
                                    + ": ";
                    ssb.append(strLabelItemLocation);
                    startIndex = ssb.length();
                    ssb.append(item.locationName);
                    endIndex = ssb.length();
                    ssb.setSpan(new ForegroundColorSpan(shippingCostColor),
                            startIndex, endIndex, 0);
                }
            }

            // Set once after the builder is complete, so the view receives all spans.
            holder.txtShippingInfo.setText(ssb);

            // if is fulfillment
            if(item.fulfillerLogoURL != null && item.fulfillerLogoURL.length() > 0) {

                // The logo area is shown only when a logo URL exists.
                holder.contentView.setVisibility(View.VISIBLE);

                try {
                    // The logo width is capped at half the screen or 200 dp, whichever is smaller.
                    // For example, a 720 px screen where 200 dp equals 400 px gives 360 px.
                    int maxWidth = Math.min(activity.gardetraApp.getScreenWidthPX() / 2, activity.dp2pixel(200));

                    imageLoader.DisplayImage(item.fulfillerLogoURL, holder.imgFulfillerLogo, 0, null,
                            maxWidth, activity.dp2pixel(50));
                    
                } catch(Throwable e) {
                    if(e instanceof OutOfMemoryError) {
                        baseOutOfMemoryHandler(activity, "AuctionItemAdapter.getViewAuctionInfoShippingFulfiller");
                    }
                }

            } else {
                // Hidden when there is no logo.
                holder.contentView.setVisibility(View.GONE);
            }
        }
        return rowView;
    }

    /**
     * Description row with a category line and a read-more toggle. The line count is only known
     * after layout, so a layout listener feeds updateViewOnReadMoreButton, which may flip
     * isLongDesc and trigger one more redraw.
     */
    View getViewAuctionInfoDesc(int position, View convertView) {

        View rowView = convertView;

        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewAuctionInfoDesc", R.layout.auction_item_desc, null);

            // The field tracks the holder of the row being bound, both here and when a row is
            // reused.
            auctionHolderDesc = new AuctionItemHolderDesc();
            auctionHolderDesc.txtCategory = (TextView) rowView.findViewById(R.id.auction_category);
            auctionHolderDesc.txtAuctionDescription = (TextView) rowView.findViewById(R.id.auction_description);
            auctionHolderDesc.btnReadMore = (Button) rowView.findViewById(R.id.more_description);

            // Both the text and the button toggle expansion.
            auctionHolderDesc.txtAuctionDescription.setOnClickListener(onClickReadMoreDesc);
            auctionHolderDesc.btnReadMore.setOnClickListener(onClickReadMoreDesc);

            // API 11 and later re-check the line count after each layout of the text. Older
            // versions check once, 1000 ms later, through a Handler on the calling thread's
            // looper.
            if(Build.VERSION.SDK_INT >= 11) {
                auctionHolderDesc.txtAuctionDescription.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                    @Override
                    public void onLayoutChange(View arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {
                        updateViewOnReadMoreButton();
                    }
                });
            } else {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        updateViewOnReadMoreButton();
                    }
                }, 1000);
            }

            // Holder saved in the tag for reuse.
            rowView.setTag(auctionHolderDesc);
        } else {
            auctionHolderDesc = (AuctionItemHolderDesc) rowView.getTag();
        }

        // ------------------------------------
        // render auction item
        // ------------------------------------

        AuctionSearchData item = activity.item;

        if(item != null) {
            // set description
            String desc = item.description.trim();

            // An empty or all-whitespace description shows the auction_no_desc string instead.
            auctionHolderDesc.txtAuctionDescription.setText(desc.length() > 0 ? desc : activity.getResources().getString(R.string.auction_no_desc));

            // set category icon
            int categoryResID = 0;

            // is category exists
            if(item.categoryPath != null && item.categoryPath.length > 0) {

                // Same category icon lookup and category_21 fallback as the top row.
                categoryResID = activity.getResources().getIdentifier("drawable/category_" + item.categoryPath[0].categoryId, null, activity.getPackageName());
            }

            try {
                if(categoryResID <= 0) {
                    categoryResID = R.drawable.category_21;
                }
                // The icon is placed left of the category text.
                auctionHolderDesc.txtCategory.setCompoundDrawablesWithIntrinsicBounds(categoryResID, 0, 0, 0);
            } catch(Throwable e) {
                if(e instanceof OutOfMemoryError) {
                    baseOutOfMemoryHandler(activity, "AuctionItemAdapter.getViewAuctionInfoDesc");
                }
            }
            auctionHolderDesc.txtCategory.setText(GardetraUtils.getCategoryString(item, true));

            // Long descriptions show the toggle and a line limit chosen by the expanded state;
            // short ones show all lines.
            if(isLongDesc) {
                auctionHolderDesc.btnReadMore.setVisibility(View.VISIBLE);
                if(isShowFullDesc) {
                    try {
                        auctionHolderDesc.btnReadMore.setBackgroundResource(R.drawable.ics_navigation_collapse);
                        // Text is cleared so only the icon shows; if loading the icon runs out of
                        // memory, "^" is shown instead.
                        auctionHolderDesc.btnReadMore.setText("");
                    } catch(Throwable e) {
                        if(e instanceof OutOfMemoryError) {
                            auctionHolderDesc.btnReadMore.setText("^");
                            baseOutOfMemoryHandler(activity, "AuctionItemAdapter.getViewAuctionInfoDesc.collapse");
                        }
                    }
                    // Expanded: no line limit.
                    auctionHolderDesc.txtAuctionDescription.setMaxLines(Integer.MAX_VALUE);
                } else {
                    try {
                        auctionHolderDesc.btnReadMore.setBackgroundResource(R.drawable.ics_navigation_expand);
                        auctionHolderDesc.btnReadMore.setText("");
                    } catch(Throwable e) {
                        if(e instanceof OutOfMemoryError) {
                            // Same fallback for the expand icon, with ">" as the text.
                            auctionHolderDesc.btnReadMore.setText(">");
                            baseOutOfMemoryHandler(activity, "AuctionItemAdapter.getViewAuctionInfoDesc.expand");
                        }
                    }
                    // Collapsed to 5 lines, the same number updateViewOnReadMoreButton uses as its
                    // threshold.
                    auctionHolderDesc.txtAuctionDescription.setMaxLines(5);
                }
            } else {
                auctionHolderDesc.btnReadMore.setVisibility(View.GONE);
                // Short descriptions get no limit and no button.
                auctionHolderDesc.txtAuctionDescription.setMaxLines(Integer.MAX_VALUE);
            }
        }

        return rowView;
    }

    /**
     * Static section header with no data to bind.
     */
    View getViewUpdateHeader(int position, View convertView) {

        View rowView = convertView;
        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewUpdateHeader", R.layout.auction_item_update_header, null);
        }

        return rowView;
    }

    /**
     * One auction update: time, optional photo and shipping notes, message and a read-more toggle.
     * Whether a message is long is estimated from its drawn width in pixels, not from a laid-out
     * line count.
     */
    View getViewUpdate(int position, View convertView) {

        View rowView = convertView;
        AuctionItemHolderUpdate holder;
        AuctionItemActivity.TableCellViewItem tblItem = ((AuctionItemActivity.TableCellViewItem) getItem(position));

        // The model entry stores the update's index as a decimal string; parseInt throws
        // NumberFormatException for a missing or malformed value.
        int index = Integer.parseInt(tblItem.model.get("index"));
        AuctionUpdateData update = activity.item.updates[index];
        // A null message is treated as empty, which hides the message view.
        String message = update.message != null ? update.message.trim() : "";

        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewUpdate", R.layout.auction_item_update, null);
            holder = new AuctionItemHolderUpdate();
            holder.txtTimeStamp = (TextView) rowView.findViewById(R.id.update_created);
            holder.txtMessage = ((TextView) rowView.findViewById(R.id.update_message));
            holder.txtPhotos = ((TextView) rowView.findViewById(R.id.update_photos));
            holder.txtShipping = ((TextView) rowView.findViewById(R.id.update_shipping));
            holder.btnReadMore = (Button) rowView.findViewById(R.id.more_update);

            // The whole row toggles expansion.
            rowView.setOnClickListener(onClickReadMoreUpdate);

            rowView.setTag(holder);
        } else {
            holder = (AuctionItemHolderUpdate) rowView.getTag();
        }
        // Rewritten on every bind so a recycled row's tap toggles the update it now shows.
        holder.updateIndex = index;

        holder.txtTimeStamp.setText(update.getDateString());
        // Photo and shipping notes appear only when the update reports those changes.
        holder.txtPhotos.setVisibility(update.isPhotoAdded ? View.VISIBLE : View.GONE);
        holder.txtShipping.setVisibility(update.isShippingUpgraded ? View.VISIBLE : View.GONE);
        holder.txtMessage.setVisibility(message.length() > 0 ? View.VISIBLE : View.GONE);
        holder.txtMessage.setText(message);

        // ---------------------------------------------------
        // auto layout configuration
        // ---------------------------------------------------

        if(isLongUpdate == null || isLongUpdate.length != activity.item.updates.length) {
            // A new array is all false, so any expanded update collapses when the update count
            // changes.
            isLongUpdate = new boolean[activity.item.updates.length];
        }
        if(isShowFullUpdate == null || isShowFullUpdate.length != activity.item.updates.length) {
            isShowFullUpdate = new boolean[activity.item.updates.length];
        }

        // measure the width of update message

        Resources r = activity.getResources();
        float sectionMarginLeft = r.getDimension(R.dimen.list_section_margin_left);
        float sectionMarginRight = r.getDimension(R.dimen.list_section_margin_right);
        // The available text width is the screen width minus both section margins, e.g. 1080 - 48
        // - 48 = 984 px.
        int lineWidth = (int) (activity.gardetraApp.getScreenWidthPX() - sectionMarginLeft - sectionMarginRight);

        // Width of the whole message drawn on one line with the text view's own paint.
        float messageWidth = holder.txtMessage.getPaint().measureText(message);

        // define long lines
        isLongUpdate[index] = messageWidth > lineWidth * 4;

        // Long means wider than four lines: with 984 px lines the limit is 3936 px, so a 4000 px
        // message is long. The inputs and the decision are logged.
        GardetraUtils.logd(TAG, "update index: " + index);
        GardetraUtils.logd(TAG, "lineWidth: " + lineWidth);
        GardetraUtils.logd(TAG, "messageWidth: " + messageWidth);
        GardetraUtils.logd(TAG, "Long? " + ((isLongUpdate[index]) ? "Y" : "N"));

        // Long updates show the button; collapsed ones show 3 lines and expanded ones are
        // unlimited.
        if(isLongUpdate[index]) {
            holder.btnReadMore.setVisibility(View.VISIBLE);
            // is show full update
            if(isShowFullUpdate[index]) {
                holder.btnReadMore
                        .setBackgroundResource(R.drawable.ics_navigation_collapse);
                holder.txtMessage.setMaxLines(Integer.MAX_VALUE);
            } else {
                holder.btnReadMore
                        .setBackgroundResource(R.drawable.ics_navigation_expand);
                holder.txtMessage.setMaxLines(3);
            }
        } else {
            // Short updates show every line without a button.
            holder.btnReadMore.setVisibility(View.GONE);
            holder.txtMessage.setMaxLines(Integer.MAX_VALUE);
        }

        return rowView;
    }

    /**
     * Generic button row whose label and action come from the model entry: "button" gives the
     * text, and "selector" gives the name of an activity method that runs on tap.
     */
    View getViewAuctionSubduedButton(int position, View convertView) {

        View rowView = convertView;
        final AuctionItemActivity.TableCellViewItem item = (AuctionItemActivity.TableCellViewItem) getItem(position);
        AuctionOneButtonHolder holder;

        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewAuctionSubduedButton", R.layout.post_auction_item_subdued_button, null);
            holder = new AuctionOneButtonHolder();
            holder.btn = (Button) rowView.findViewById(R.id.button_one);
            rowView.setTag(holder);
        } else {
            holder = (AuctionOneButtonHolder) rowView.getTag();
        }

        holder.btn.setText(item.model.get("button"));
        // A new listener on every bind, capturing this position's model entry.
        holder.btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.hideKeyboard(v);
                try {
                    // the cell model names the activity method to call
                    java.lang.reflect.Method m;
                    // getMethod with no parameter types finds only public methods taking no
                    // arguments, including inherited ones.
                    m = activity.getClass().getMethod(item.model.get("selector"));
                    m.invoke(activity);
                } catch(Exception e) {
                    // A missing method, or a failure inside it, is printed and otherwise ignored.
                    e.printStackTrace();
                }
            }
        });

        return rowView;
    }

    /**
     * Static header above the comments.
     */
    View getViewCommentHeader(int position, View convertView) {

        View rowView = convertView;
        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewCommentHeader", R.layout.comment_header, null);
        }

        return rowView;
    }

    /**
     * Top-level comment. Each footer piece is controlled by a "1" in the model and appears in this
     * order: flagged, hide or unhide, the date, the like count, like or unlike, reply. For
     * example: "hide • date • 2 likes  •  like  • reply".
     */
    View getViewComment(int position, View convertView) {

        AuctionItemActivity.TableCellViewItem tblItem = (AuctionItemActivity.TableCellViewItem) getItem(position);
        int index = Integer.parseInt(tblItem.model.get("index"));
        // The index comes from the model entry as a decimal string.
        CommentData comment = activity.item.comments[index];

        View rowView = convertView;
        CommentItemHolder holder;
        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewComment", R.layout.comment, null);
            holder = new CommentItemHolder();
            holder.contentView = ((RelativeLayout) rowView.findViewById(R.id.content_view));
            holder.avatar = ((ImageView) rowView.findViewById(R.id.comment_avatar));
            holder.comment = (TextView) rowView.findViewById(R.id.comment);
            // The avatar carries the holder so onClickCommentToUserProfile can find the comment.
            holder.avatar.setTag(holder);
            holder.avatar.setOnClickListener(onClickCommentToUserProfile);
            holder.login = (TextView) rowView.findViewById(R.id.login);
            holder.flag = (ImageView) rowView.findViewById(R.id.comment_flag);
            holder.footer = (TextView) rowView.findViewById(R.id.comment_footer);
            rowView.setTag(holder);
        } else {
            holder = (CommentItemHolder) rowView.getTag();
        }

        // -------------------------------------------------------------
        // commenter user name
        // -------------------------------------------------------------
        
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(comment.commenterLogin);
        // The login, followed by the commenter's props level span.
        ssb.append(GardetraUtils.getPropsTagSpan(activity, comment.commenterPropsLevel, false));
        holder.login.setText(ssb);
        
        holder.login.setTextColor(activity.getResources().getColor(R.color.teal_blue));

        // -------------------------------------------------------------
        // hidden comment
        // -------------------------------------------------------------
        
        if(comment.isHidden) {
            // Hidden comments show the comments.hidden string constant in gray italics. Both
            // branches reset color and typeface because a recycled row may come from the other
            // state.
            holder.comment.setTextColor(activity.getResources().getColor(R.color.gray));
            holder.comment.setTypeface(null, Typeface.ITALIC);
        	holder.comment.setText(activity.gardetraApp.getGardetraStringConstant("comments.hidden"));
        } else {
            holder.comment.setTextColor(activity.getResources().getColor(R.color.black));
            holder.comment.setTypeface(null, Typeface.NORMAL);
        	holder.comment.setText(comment.comment);
        }
        
        // -------------------------------------------------------------
        // prepare footer
        // -------------------------------------------------------------
        
        holder.footer.setTag(holder);
        SpannableStringBuilder footerTxt = new SpannableStringBuilder();
        int footerStartIndex = 0;
        int footerEndIndex = 0;
        
        // -------------------------------------------------------------
        // add flag and hide buttons
        // -------------------------------------------------------------
        
        if(tblItem.model.get("canFlag").equals("1")) {
            // Span positions are taken from the builder's length just before each piece is
            // appended.
            footerStartIndex = footerTxt.length();

            // Already flagged: the icon is hidden and a tappable "flagged" label appears instead.
            if(comment.isFlaggedByViewer) {
                // set flagged status icon
                holder.flag.setVisibility(View.GONE);
                footerTxt.append("flagged");
                footerEndIndex = footerTxt.length();
                footerTxt.setSpan(onClickFlagComment, footerStartIndex, footerEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                footerTxt.append(" \u2022 ");
            } else {
                // Not yet flagged: the icon shows and flags the comment on tap.
                holder.flag.setVisibility(View.VISIBLE);
                holder.flag.setTag(holder);
                holder.flag.setOnClickListener(onClickFlagImage);
            }
        } else {
            // Without flag permission, neither the icon nor the label appears.
            holder.flag.setVisibility(View.GONE);
        }

        // The label follows the current state: unhide when hidden, hide otherwise.
        if(tblItem.model.get("canHide").equals("1")) {
            footerStartIndex = footerTxt.length();
            if(comment.isHidden)
                footerTxt.append("unhide");
            else
                footerTxt.append("hide");
            footerEndIndex = footerTxt.length();
            footerTxt.setSpan(onClickHideComment, footerStartIndex, footerEndIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            footerTxt.append(" \u2022 ");
        }

        // add timestamp
        footerTxt.append(DateUtils.getBulletSeparatedDate(comment.createdAt));
        
        // -------------------------------------------------------------
        // add likes count
        // -------------------------------------------------------------
        
        if(tblItem.model.get("canShowNumLikes").equals("1") &&
                comment.likeCount > 0) {
            // Shows "1 like" for one like and "N likes " for more; zero likes shows nothing.
            if(comment.likeCount == 1)
                footerTxt.append(" \u2022 1 like");
            else
                footerTxt.append(" \u2022 " + comment.likeCount + " likes ");
        }

        // -------------------------------------------------------------
        // add like button
        // -------------------------------------------------------------
        
        if(tblItem.model.get("canLike").equals("1")) {
            // The separator comes before the like action, since the date or the count always
            // precedes it.
            footerTxt.append(" \u2022 ");
            footerStartIndex = footerTxt.length();
            if(comment.isLikedByViewer)
                footerTxt.append(" unlike ");
            else
                footerTxt.append(" like ");
            footerEndIndex = footerTxt.length();
            footerTxt.setSpan(onClickLikeComment, footerStartIndex, footerEndIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // -------------------------------------------------------------
        // add reply button
        // -------------------------------------------------------------
        
        if(tblItem.model.get("canReply").equals("1")) {
            footerTxt.append(" \u2022 ");
            footerStartIndex = footerTxt.length();
            footerTxt.append("reply");
            footerEndIndex = footerTxt.length();
            // Reply gets a teal color span as well as the clickable span.
            footerTxt.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.teal_blue)),
                    footerStartIndex, footerEndIndex, 0);
            footerTxt.setSpan(onClickCommentToReply, footerStartIndex, footerEndIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // -------------------------------------------------------------
        // add footer text to textview
        // -------------------------------------------------------------
        
        holder.footer.setText(footerTxt);
        // Needed for the ClickableSpans in the footer to receive taps.
        holder.footer.setMovementMethod(LinkMovementMethod.getInstance());
        // The index and reply flag that the span and image listeners read at tap time.
        holder.commentIndex = index;
        holder.isReply = false;

        // -------------------------------------------------------------
        // display avatar
        // -------------------------------------------------------------

        try {
            // Commenter avatar as a square of user_avatar_size, with the default avatar as
            // placeholder.
            imageLoader.DisplayImage(GardetraUtils.getImageUrlWithSize(comment.commenterAvatar,
                            activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size),
                            activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size), "c"),
                    holder.avatar, R.drawable.default_avatar50x50);
        } catch(Throwable e) {
            if(e instanceof OutOfMemoryError) {
                baseOutOfMemoryHandler(activity, "AuctionItemAdapter.getViewComment");
            }
        }
        
        // -------------------------------------------------------------
        // setup comment click handler
        // -------------------------------------------------------------

        holder.login.setOnClickListener(onClickCommentToUserProfile);

        // The login also carries the holder for the profile listener.
        holder.login.setTag(holder);

        // -------------------------------------------------------------
        // padding
        // -------------------------------------------------------------

        holder.contentView
                .setBackgroundResource(position == this.getCount() - 1 ? R.drawable.bg_list_bottom
                        : R.drawable.bg_list_middle);
        // The last row gets the bottom background, all others the middle one. Padding is set after
        // the background because setting a background resource replaces the view's padding with
        // the drawable's.
        int pad = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
        holder.contentView.setPadding(pad, pad, pad, pad);

        // -------------------------------------------------------------
        // return rowView
        // -------------------------------------------------------------

        return rowView;
    }

    /**
     * Reply shown under the comment at the model's index. The holder keeps the parent index with
     * isReply set, so listeners act on the reply. The footer order differs from a comment: like or
     * unlike, like count, date, hide, flagged.
     */
    View getViewCommentReplied(int position, View convertView) {

        AuctionItemActivity.TableCellViewItem tblItem = (AuctionItemActivity.TableCellViewItem) getItem(position);
        int index = Integer.parseInt(tblItem.model.get("index"));
        // The reply is read from the parent comment's reply field.
        CommentData comment = activity.item.comments[index].reply;

        // -------------------------------------------------------------
        // instantiate view
        // -------------------------------------------------------------

        View rowView = convertView;
        CommentItemHolder holder;
        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewCommentReplied", R.layout.comment_replied, null);
            holder = new CommentItemHolder();
            holder.contentView = (RelativeLayout) rowView.findViewById(R.id.content_view);
            holder.avatar = (ImageView) rowView.findViewById(R.id.comment_avatar);
            holder.avatar.setTag(holder);
            holder.avatar.setOnClickListener(onClickCommentToUserProfile);
            holder.comment = (TextView) rowView.findViewById(R.id.comment);
            holder.login = (TextView) rowView.findViewById(R.id.login);
            holder.flag = (ImageView) rowView.findViewById(R.id.comment_flag);
            holder.footer = (TextView) rowView.findViewById(R.id.comment_footer);
            rowView.setTag(holder);
        } else {
            holder = (CommentItemHolder) rowView.getTag();
        }

        // -------------------------------------------------------------
        // commenter user name
        // -------------------------------------------------------------

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(comment.commenterLogin);
        ssb.append(GardetraUtils.getPropsTagSpan(activity, comment.commenterPropsLevel, false));
        holder.login.setText(ssb);
        
        holder.login.setTextColor(activity.getResources().getColor(R.color.teal_blue));
        holder.login.setOnClickListener(onClickCommentToUserProfile);
        // Login and avatar both carry the holder for the profile listener.
        holder.login.setTag(holder);

        // -------------------------------------------------------------
        // hidden comment
        // -------------------------------------------------------------

        if(comment.isHidden) {
            holder.comment.setTextColor(activity.getResources().getColor(R.color.gray));
            holder.comment.setTypeface(null, Typeface.ITALIC);
            holder.comment.setText(activity.gardetraApp.getGardetraStringConstant("comments.hidden"));
        } else {
            holder.comment.setTextColor(activity.getResources().getColor(R.color.black));
            holder.comment.setTypeface(null, Typeface.NORMAL);
            holder.comment.setText(comment.comment);
        }

        // -------------------------------------------------------------
        // prepare footer
        // -------------------------------------------------------------
        
        holder.footer.setTag(holder);
        SpannableStringBuilder footerTxt = new SpannableStringBuilder();
        int footerStartIndex = 0;
        int footerEndIndex = 0;
        
        // -------------------------------------------------------------
        // add like button
        // -------------------------------------------------------------
        
        if(tblItem.model.get("canLike").equals("1")) {
            // The like action comes first and is followed by a separator.
            footerStartIndex = footerTxt.length();
            if(comment.isLikedByViewer)
                footerTxt.append(" unlike ");
            else
                footerTxt.append(" like ");
            footerEndIndex = footerTxt.length();
            footerTxt.setSpan(onClickLikeComment, footerStartIndex, footerEndIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            footerTxt.append(" \u2022 ");
        }

        // -------------------------------------------------------------
        // add likes count
        // -------------------------------------------------------------
        
        if(tblItem.model.get("canShowNumLikes").equals("1") &&
                comment.likeCount > 0) {
        	
            // The count has no leading separator because it already follows one; a trailing
            // separator precedes the date.
            if(comment.likeCount == 1)
                footerTxt.append("1 like");
            else
                footerTxt.append(comment.likeCount + " likes");
            
            footerTxt.append(" \u2022 ");
        }

        // -------------------------------------------------------------
        // reply timestamp
        // -------------------------------------------------------------
        
        footerTxt.append(DateUtils.getBulletSeparatedDate(comment.createdAt));

        // -------------------------------------------------------------
        // hide menu button
        // -------------------------------------------------------------
        
        if(tblItem.model.get("canHide").equals("1")) {
            // The hide action comes after the date, behind a separator.
            footerTxt.append(" \u2022 ");
            footerStartIndex = footerTxt.length();
            if(comment.isHidden)
                footerTxt.append("unhide");
            else
                footerTxt.append("hide");
            footerEndIndex = footerTxt.length();
            footerTxt.setSpan(onClickHideComment, footerStartIndex,
                    footerEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // -------------------------------------------------------------
        // flag menu button
        // -------------------------------------------------------------
        
        if(tblItem.model.get("canFlag").equals("1")) {
            // The span starts before the separator, so the bullet is part of the tappable
            // "flagged" text.
            footerStartIndex = footerTxt.length();

            if(comment.isFlaggedByViewer) {
                // set flagged status icon
                holder.flag.setVisibility(View.GONE);
                footerTxt.append(" \u2022 ");
                footerTxt.append("flagged");
                footerEndIndex = footerTxt.length();
                footerTxt.setSpan(onClickFlagComment, footerStartIndex, footerEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                holder.flag.setVisibility(View.VISIBLE);
                holder.flag.setTag(holder);
                holder.flag.setOnClickListener(onClickFlagImage);
            }
        } else {
            holder.flag.setVisibility(View.GONE);
        }

        // -------------------------------------------------------------
        // add comment text
        // -------------------------------------------------------------
        
        holder.footer.setText(footerTxt);
        holder.footer.setMovementMethod(LinkMovementMethod.getInstance());
        // The parent index plus isReply set to true makes the listeners act on the reply.
        holder.commentIndex = index;
        holder.isReply = true;

        // -------------------------------------------------------------
        // display avatar
        // -------------------------------------------------------------
        
        try {
            imageLoader.DisplayImage(
                    GardetraUtils.getImageUrlWithSize(comment.commenterAvatar,
                            activity.getResources()
                                    .getDimensionPixelSize(R.dimen.user_avatar_size),
                            activity.getResources()
                                    .getDimensionPixelSize(R.dimen.user_avatar_size),
                            "c"), holder.avatar, R.drawable.default_avatar50x50);
        } catch(Throwable e) {
            if(e instanceof OutOfMemoryError) {
                baseOutOfMemoryHandler(activity, "AuctionItemAdapter.getViewCommentReplied");
            }
        }

        // -------------------------------------------------------------
        // padding
        // -------------------------------------------------------------

        holder.contentView.setBackgroundResource(position == this.getCount() - 1 ? R.drawable.bg_list_bottom
                        : R.drawable.bg_list_middle);
        // Padding is reapplied after the background, as in getViewComment.
        int pad = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
        holder.contentView.setPadding(pad, pad, pad, pad);

        // -------------------------------------------------------------
        // return view
        // -------------------------------------------------------------
        
        return rowView;
    }

    /**
     * Button that loads more comments; label and listener are set on every bind.
     */
    View getViewMoreComments(int position, View convertView) {

        MoreCommentsItemHolder holder;
        View rowView = convertView;
        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewMoreComments", R.layout.comment_more, null);
            holder = new MoreCommentsItemHolder();
            holder.contentView = (RelativeLayout) rowView.findViewById(R.id.content_view);
            holder.btnMoreComments = (Button) rowView.findViewById(R.id.button_more_comments);
            rowView.setTag(holder);
        } else {
            holder = (MoreCommentsItemHolder) rowView.getTag();
        }

        holder.btnMoreComments.setText(activity.getResources().getString(R.string.auction_more_comments));
        holder.btnMoreComments.setOnClickListener(onClickMoreComments);

        // Bottom background when this is the last row, middle otherwise.
        holder.contentView.setBackgroundResource(position == getCount() - 1 ? R.drawable.bg_list_bottom : R.drawable.bg_list_middle);
        int pad = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
        holder.contentView.setPadding(pad, pad, pad, pad);

        return rowView;
    }

    /**
     * Static placeholder shown when there are no comments.
     */
    View getViewNoComments(int position, View convertView) {

        View rowView = convertView;
        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewNoComments", R.layout.comment_none, null);
        }

        return rowView;
    }

    /**
     * Summary of bids with a tappable header and the highest bidder's name and bid time.
     */
    View getViewBidHistory(int position, View convertView) {

        AuctionItemActivity.TableCellViewItem item = (AuctionItemActivity.TableCellViewItem) getItem(position);

        View rowView = convertView;
        BidHistoryItemHolder holder;
        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewBidHistory", R.layout.auction_item_bid_history, null);
            holder = new BidHistoryItemHolder();
            holder.txtBidCount = ((TextView) rowView.findViewById(R.id.bid_count));
            holder.txtHighestBidder = ((TextView) rowView.findViewById(R.id.highest_bid));
            holder.content = ((RelativeLayout) rowView.findViewById(R.id.content_view));
            holder.contentBidHeader = ((RelativeLayout) rowView.findViewById(R.id.bid_header_content));
            rowView.setTag(holder);
        } else {
            holder = (BidHistoryItemHolder) rowView.getTag();
        }

        
        // is user to owner
        if(item.model.get("isSeller").equals("true")) {
        	// The model value isSeller equal to "true" picks bid_history_bottom_padding for the
        	// bottom padding; anyone else gets list_section_margin_bottom.
        	holder.content.setPadding(0, (int) activity.getResources().getDimension(R.dimen.list_section_margin_top), 0, (int) activity.getResources().getDimension(R.dimen.bid_history_bottom_padding));
        } else {
            // cell padding
            holder.content.setPadding(0, (int) activity.getResources().getDimension(R.dimen.list_section_margin_top), 0, (int) activity.getResources().getDimension(R.dimen.list_section_margin_bottom));
        }

        // Tapping the header opens the full bid history.
        holder.contentBidHeader.setOnClickListener(onClickBidHistory);
        
        // bid count string
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Reads "Bids: N" in dark gray.
        ssb.append("Bids: " + GardetraUtils.intToCommasSeparatedCurrencyString(activity.item.bidCount));
        ssb.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.darkgray)), 0, ssb.length(), 0);
        holder.txtBidCount.setText(ssb);
        
        // highest bidder string
        SpannableStringBuilder ssb2 = new SpannableStringBuilder();
        // A dark gray label, then the login and the bid time.
        ssb2.append("Highest Bidder: ");
        ssb2.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.darkgray)), 0, ssb2.length(), 0);
        int startIndex = ssb2.length();
        ssb2.append(activity.item.bidderLogin + ", " + DateUtils.getDateTimeString(activity.item.currentBidTime));
        
        // Only the login and time part is clickable, and it opens the high bidder's profile.
        ssb2.setSpan(onClickHighBidderInfo, startIndex, ssb2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.txtHighestBidder.setText(ssb2);
        // Required for the span to respond to taps.
        holder.txtHighestBidder.setMovementMethod(LinkMovementMethod.getInstance());
        
        return rowView;
    }

    /**
     * Add-comment button; its label depends on login state.
     */
    View getViewAddComment(int position, View convertView) {

        View rowView = convertView;
        AddCommentItemHolder holder;
        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewAddComment", R.layout.grouped_cell_textbutton, null);
            holder = new AddCommentItemHolder();
            holder.contentView = (RelativeLayout) rowView.findViewById(R.id.content_view);
            holder.btn = (Button) rowView.findViewById(R.id.text_button);
            holder.btn.setOnClickListener(onClickAddComment);
            rowView.setTag(holder);
        } else {
            holder = (AddCommentItemHolder) rowView.getTag();
        }

        if(GardetraUserManager.getInstance().isLoginGardetra()) {
            holder.btn.setText(activity.getResources().getString(R.string.auction_comment));
        } else {
            holder.btn.setText(activity.getResources().getString(R.string.auction_login_to_comment));
        }

        // Always gets the bottom background.
        holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
        int pad = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
        holder.contentView.setPadding(pad, pad, pad, pad);

        return rowView;
    }

    /**
     * Red delete button, configured only when first inflated.
     */
    View getViewAuctionDeleteButton(int position, View convertView) {

        View rowView = convertView;
        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewAuctionDeleteButton", R.layout.generic_cell_button, null);
            Button btn = (Button) rowView.findViewById(R.id.cell_button);
            btn.setBackgroundResource(R.drawable.action_button_red);
            btn.setText(activity.getResources().getString(R.string.auction_delete));
            btn.setOnClickListener(onClickDeleteAuction);
        }
        return rowView;
    }

   /**
    * Horizontal strip of related auctions, filled only when first inflated, so a recycled row
    * keeps the thumbnails it was built with. An empty related list hides the row.
    */
   View getViewRelated(int position, View convertView) {
        View rowView = convertView;

        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewRelated", R.layout.auction_related_scroll, null);

            // get holder views all at once
            RelatedItemsHolder holder = new RelatedItemsHolder();
            holder.photoScroll = (HorizontalScrollView) rowView.findViewById(R.id.related_scroll);
            holder.photoRoll = (LinearLayout) rowView.findViewById(R.id.related_photo_roll);
            rowView.setTag(holder);

            // add related auction items
            if(activity.relatedAuctionItems.size() > 0) {
                // Becomes true after the first thumbnail, so a spacer goes before each later one.
                boolean needVerticalMargin = false;

                for(int i = 0; i < activity.relatedAuctionItems.size(); i++) {

                    AuctionSearchData related = activity.relatedAuctionItems.get(i);
                    // Null thumbnails are skipped without a spacer.
                    View photoView = createRelatedThumbView(i, related);

                    if(photoView != null) {
                        if(needVerticalMargin) {
                            int margin = activity.getResources().getDimensionPixelSize(R.dimen.auction_photo_thumb_spacing);
                            // The spacer size comes from auction_photo_thumb_spacing.
                            holder.photoRoll.addView(activity.getSpaceLayoutInPX(margin, 1));
                        }

                        holder.photoRoll.addView(photoView);
                        needVerticalMargin = true;
                    }
                }
            }
            // no related items
            else {
                // Hidden, but it still occupies its position in the list.
                rowView.setVisibility(View.GONE);
            }
        }
        return rowView;
    }

    /**
     * Native ad row. Until the ad is loaded, a spacer row stands in; afterwards each call inflates
     * a new container and renders the ad into it, without using convertView.
     */
    View getViewNativeAd(int position, View convertView) {

         if(!activity.nativeFacebookAd.isAdLoaded())
             return getViewUnknownType(position, convertView);

         FbNativeAdHolder holder = new FbNativeAdHolder();

         View rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewNativeAd", R.layout.fb_native_ad_container, null);

         holder.nativeAdView = (ViewGroup) rowView.findViewById(R.id.fb_native_ad_place_holder);
         rowView.setTag(holder);

         // Create native UI using the ad metadata.
         NativeAdViewAttributes attrs = new NativeAdViewAttributes().setTitleTextColor(activity.getResources().getColor(R.color.darkgray))
                                                                    .setDescriptionTextColor(activity.getResources().getColor(R.color.black))
                                                                    .setButtonTextColor(activity.getResources().getColor(R.color.white))
                                                                    .setButtonBorderColor(activity.getResources().getColor(R.color.bright_blue))
                                                                    .setButtonColor(activity.getResources().getColor(R.color.bright_blue));

         // Renders the ad with the HEIGHT_300 template and the colors set above, then adds it to
         // the placeholder.
         View nativeAdView = NativeAdView.render(activity, activity.nativeFacebookAd, NativeAdView.Type.HEIGHT_300, attrs);
         holder.nativeAdView.addView(nativeAdView);

         return rowView;
    }
    
    /**
     * Reload button row, set up only when first inflated.
     */
    View getViewReloadButton(int position, View convertView) {
        View rowView = convertView;

        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewReloadButton", R.layout.generic_cell_button, null);
            Button btn = (Button) rowView.findViewById(R.id.cell_button);
            btn.setBackgroundResource(R.drawable.action_button);
            btn.setText(activity.getResources().getString(R.string.reload_store_credit));
            btn.setOnClickListener(onClickReloadButton);
        }
        return rowView;
    }
    
    /**
     * Button row that opens the wallet's offer screen, set up only when first inflated.
     */
    View getViewFreePointsButton(int position, View convertView) {
        View rowView = convertView;

        if(rowView == null) {
            rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewFreePointsButton", R.layout.generic_cell_button, null);
            Button btn = (Button) rowView.findViewById(R.id.cell_button);
            btn.setBackgroundResource(R.drawable.action_button);
            btn.setText(activity.getResources().getString(R.string.earn_store_credit));
            btn.setOnClickListener(onClickFreePointsButton);
        }
        return rowView;
    }

    /**
     * Builds one related-auction thumbnail with title and image. The click handler re-reads
     * relatedAuctionItems at the captured index at tap time.
     */
    View createRelatedThumbView(final int iterator, AuctionSearchData item) {
        // get related view
        View rowView = inflateWithRetry(activity, "AuctionItemAdapter.getViewRelatedItem", R.layout.auction_related_item, null);

        if(rowView != null && item != null) {
            // get thumb imageview
            ImageView imgThumb = (ImageView) rowView.findViewById(R.id.related_auction_image);
            TextView txtThumbTitle = (TextView) rowView.findViewById(R.id.related_auction_title);

        	// set title text
        	txtThumbTitle.setText(item.title);
            // add click handler
        	imgThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a new detail screen for the related auction, passed under the
                    // "auction" extra, with request code 121.
                    Intent i = new Intent(activity, AuctionItemActivity.class);
                    i.putExtra("auction", activity.relatedAuctionItems.get(iterator));
                    activity.startActivityForResult(i, 121);
                }
            });

            // is there a photo
            try {
                // Loads the first image only when it has a non-empty URL; otherwise the no-picture
                // placeholder is shown.
                if(item.images.length > 0 && item.images[0].imageSrcUrl.length() > 0) {

                    // Requested as a square of auction_related_image_size.
                    int size = activity.getResources().getDimensionPixelSize(R.dimen.auction_related_image_size);

                    imageLoader.DisplayImage(
                            GardetraUtils.getImageUrlWithSize(item.images[0].imageSrcUrl, size, size, "c"),
                            imgThumb, R.drawable.default_auction_no_pic75x75, null, size, size);

                } else {
                    imgThumb.setImageResource(R.drawable.default_auction_no_pic75x75);
                }
            } catch(Throwable e) {
                // Out of memory here is counted in stats, tracked, and answered by clearing the
                // loader's memory cache, rather than going through baseOutOfMemoryHandler.
                if(e instanceof OutOfMemoryError) {
                    GardetraStatsManager.getInstance().addStatLowMemory();
                    GardetraUtils.trackEvent(activity, "error", "out_of_memory", "AuctionItemAdapter.createRelatedThumbView", activity.gardetraApp.getMaxMemory());
                    imageLoader.clearMemoryCache();
                }
            }
        }

        return rowView;
    }

    // the description counts as long once it spans 5 or more lines
    private void updateViewOnReadMoreButton() {
        // Reads the description row bound last. State changes only when the answer differs, so the
        // redraw it triggers and the layout that follows end without a further change.
        boolean isLong = auctionHolderDesc.txtAuctionDescription.getLineCount() >= 5;
        if(isLongDesc != isLong) {
            isLongDesc = isLong;
            // A change in length always collapses the text.
            isShowFullDesc = false;
            notifyDataSetChanged();
        }
    }

    void onImageTap() {
        // Opens the image browser at the current picture.
        activity.browseImages(currentImageIndex);
    }

    /**
     * Advances one image; a non-empty URL from getAuctionImageURL doubles as the upper bounds
     * check. When the new image reaches the last dot and is not the final image, the window slides
     * by one: with 20 images and window 0..11, moving from 10 to 11 makes it 1..12.
     */
    void onImageSwipeLeft() {
        AuctionSearchData item = activity.item;
        int next = currentImageIndex + 1;
        if(getAuctionImageURL(next).length() > 0) {
            // shift the pagination window right when reaching its last dot
            if(next == imageIndexOfLastPaginationDot && next < item.images.length - 1) {
                imageIndexOfFirstPaginationDot++;
                imageIndexOfLastPaginationDot++;
            }
            currentImageIndex = next;
            notifyDataSetChanged();
        }
    }

    /**
     * Goes back one image, sliding the window left when the new image reaches the first dot and is
     * not image 0: with window 5..16, moving from 6 to 5 makes it 4..15.
     */
    void onImageSwipeRight() {
        int prev = currentImageIndex - 1;
        if(getAuctionImageURL(prev).length() > 0) {
            // shift the pagination window left when reaching its first dot
            if(prev == imageIndexOfFirstPaginationDot && prev > 0) {
                imageIndexOfFirstPaginationDot--;
                imageIndexOfLastPaginationDot--;
            }
            currentImageIndex = prev;
            notifyDataSetChanged();
        }
    }

    private String getBalanceDescription() {
        return "";
    }

    // ---------------------------------------------------------------------------

    static class RelatedItemsHolder {
        HorizontalScrollView photoScroll;
        LinearLayout         photoRoll;
    }

    static class AuctionItemHolderTopDetails {
        TextView txtTimeLeft;
        TextView txtEndTime;
        TextView txtWatching;
    }

    /**
     * Views of the top row; llPagination holds either the dot views or one fallback text view.
     */
    static class AuctionItemHolderTop {
        TextView txtAuctionTitle;
        FrameLayout frAuctionImage;
        ProgressBar pbAuctionImage;
        ImageView imgAuctionImage;
        ImageView imgAuctionImageFrame;
        ImageView imgCategoryIcon;
        LinearLayout llPagination;
    }

    static class AuctionItemHolderBidBuyer {
        TextView txtBidAmount;
        TextView txtNumBids;
        Button btnBid;
        TextView txtGINAmount;
        Button btnGIN;
        TextView txtAvailableCredits;
        RelativeLayout bidContainer;
        RelativeLayout ginContainer;
        TextView getMoreCreditTv;
        TextView balanceDescTv;
    }

    static class AuctionItemHolderBidSeller {
        TextView txtBidAmount;
        TextView txtNumBids;
        TextView txtGINAmount;
        TextView txtGINstatus;
        TextView txtBidder;
        TextView txtBidderStatus;
        ImageView imgBidder;
        RelativeLayout rlBid;
        RelativeLayout rlGin;
        RelativeLayout rlBidder;
    }

    static class AuctionItemHolderSeller {
        ImageView imgSellerAvatar;
        TextView txtSellerId;
        TextView txtSellerFeedback;
        TextView txtSellerFanCount;
    }

    static class AuctionItemHolderShipping {
        RelativeLayout contentView;
        TextView txtShippingInfo;
        ImageView imgFulfillerLogo;
    }

    /**
     * Shared through the auctionHolderDesc field as well as through the row tag.
     */
    static class AuctionItemHolderDesc {
        TextView txtCategory;
        TextView txtAuctionDescription;
        Button btnReadMore;
    }

    static class AuctionItemHolderUpdate {
        /**
         * Index into activity.item.updates, rewritten on every bind.
         */
        int      updateIndex;
        TextView txtTimeStamp;
        TextView txtMessage;
        TextView txtPhotos;
        TextView txtShipping;
        Button   btnReadMore;
    }

    /**
     * Button of the generic row whose text and action come from the model entry.
     */
    static class AuctionOneButtonHolder {
        Button btn;
    }

    static class CommentItemHolder {
        RelativeLayout contentView;
        ImageView avatar;
        TextView comment;
        TextView login;
        TextView footer;
        ImageView flag;
        /**
         * Index into activity.item.comments; for a reply, the index of its parent comment.
         */
        int commentIndex;
        /**
         * True when the row shows the reply stored on that comment rather than the comment itself.
         */
        boolean isReply;
    }

    static class AddCommentItemHolder {
        RelativeLayout contentView;
        Button btn;
    }

    static class MoreCommentsItemHolder {
        RelativeLayout contentView;
        Button btnMoreComments;
    }

    static class BidHistoryItemHolder {
        TextView txtBidCount;
        TextView txtHighestBidder;
        /**
         * content receives the padding chosen by seller status; contentBidHeader is the tappable
         * header.
         */
        RelativeLayout content, contentBidHeader;
    }

    static class FbNativeAdHolder {
        ViewGroup nativeAdView; // view group layout that houses the FB native ad UI.
    }
}
