/*
 * Supplies the rows of a comments list by reading the owning CommentsActivity's row list
 * (tableviewModel), comment list and auction at each call, so the adapter itself holds no copy of
 * the data. getView maps each row's type ordinal to one builder: an auction header, a top-level
 * comment, a reply, a loading row, a separator, or a fallback blank row. Comment and reply rows
 * keep a holder in the recycled view's tag; it records the comment index and whether the row is a
 * reply, so the shared click listeners and clickable spans can tell the activity which comment was
 * acted on. Footer links appear only where the row's model flags are the string "1".
 */
package com.gardetra.android.adapter;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.CommentsActivity;
import com.gardetra.android.utils.DateUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.CommentData;

public class CommentsAdapter extends GardetraBaseAdapter {
    private static final String TAG = "CommentsAdapter";
    
	/**
	 * Shared reference through which every method reads and writes screen state; changes to its
	 * lists show only after the list is redrawn.
	 */
	CommentsActivity activity;
	
	public CommentsAdapter(CommentsActivity activity) {
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		// A null model means zero rows, so the list shows empty until the activity fills it.
		if (activity.tableviewModel == null) {
			return 0;
		} else {
			return activity.tableviewModel.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if (position < getCount()) {
			return activity.tableviewModel.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when rows are inserted or removed.
		return position;
	}
	
    @Override
    public int getItemViewType(int position) {
        // Positions past the end give -1, which getView's range check sends to the fallback row.
        if (position < getCount()) {
            return activity.tableviewModel.get(position).type.ordinal();
        }
        return -1;
    }
    
    @Override
    public int getViewTypeCount() {
        // One view type per enum constant, so each ordinal from getItemViewType fits the range and
        // recycled views are pooled per type.
        return CommentsActivity.TableCellViewType.values().length;
    }
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        CommentsActivity.TableCellViewType[] types = CommentsActivity.TableCellViewType.values();
        // Rejects the -1 that getItemViewType returns for out-of-range positions.
        if (viewType < types.length && viewType >= 0) {
            switch (types[viewType]) {
            case VIEW_TYPE_LOADING:
                return getViewLoading(position, convertView);
            case VIEW_TYPE_COMMENT:
                return getViewComment(position, convertView);
            case VIEW_TYPE_COMMENT_REPLIED:
                return getViewCommentReplied(position, convertView);
            case VIEW_TYPE_AUCTION:
                return getViewAuction(position, convertView);
            case VIEW_TYPE_SEPARATOR:
                return getViewSeparator(position, convertView);
            // Constants without a case here fall through to the fallback row.
            default:
                break;
            }
        }
        return getViewUnknownType(position, convertView);
    }
    
    /**
     * Binds the header from activity.auction rather than from the row item, so position is not
     * used for data.
     */
    View getViewAuction(int position, View convertView) {
        AuctionItemHolder holder;
        if (convertView == null) {
            // Views are inflated only when nothing is recycled; the holder caches the lookups so
            // later binds skip findViewById.
            convertView = inflateWithRetry(activity, "CommentsAdapter.getViewAuction", R.layout.cell_auction_summary, null);

            holder = new AuctionItemHolder();
            holder.txtAuctionTitle = (TextView) convertView.findViewById(R.id.auction_title);
            holder.imgAuctionImage = (ImageView) convertView.findViewById(R.id.auction_image);
            holder.content = (RelativeLayout) convertView.findViewById(R.id.content);

            // hide footer and chevron, which we're not using here
            convertView.findViewById(R.id.auction_footer).setVisibility(View.GONE);
            convertView.findViewById(R.id.chevron).setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (AuctionItemHolder) convertView.getTag();
        }

        // Background is set on every bind, not only at inflation, so a recycled view always gets
        // the highlight color.
        holder.content.setBackgroundColor(activity.getResources().getColor(R.color.highlight_blue_background));

        AuctionSearchData auc = activity.auction;
        // With no auction set, the view is returned without binding title, image or click
        // listener.
        if (auc != null) {
            holder.txtAuctionTitle.setText(auc.title);
            // Title styling is reapplied on every bind because the layout's defaults differ.
            holder.txtAuctionTitle.setTextSize(20f);
            holder.txtAuctionTitle.setMaxLines(2);
            holder.txtAuctionTitle.setEllipsize(TextUtils.TruncateAt.END);
            // vertically center the text
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.txtAuctionTitle.getLayoutParams();
            // Passing 0 as the anchor clears the ALIGN_TOP rule, which would otherwise keep the
            // title pinned to the top instead of centred.
            lp.addRule(RelativeLayout.ALIGN_TOP, 0);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);

            try {
                // Loads only when the first image has a non-empty URL; otherwise the placeholder
                // is shown. Any Throwable from this block is caught, and only OutOfMemoryError is
                // passed on to the base handler.
                if (auc.images.length > 0 && auc.images[0].imageSrcUrl.length() > 0) {
                    // The same pixel size is used for width and height, giving a square request of
                    // the list image size.
                    int imgSize = activity.getResources().getDimensionPixelSize(R.dimen.auction_list_image_size);
                    imageLoader.DisplayImage(GardetraUtils.get320x320mUrl(auc.images[0].imageSrcUrl),
                            holder.imgAuctionImage, R.drawable.default_auction_no_pic75x75, null, imgSize, imgSize);
                } else {
                    holder.imgAuctionImage.setImageResource(R.drawable.default_auction_no_pic75x75);
                }
            } catch (Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    baseOutOfMemoryHandler(activity, "CommentsAdapter.getViewAuction");
                }
            }

            // A new listener is attached on each bind and forwards the tap to the activity.
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.handleClickAuction();
                }
            });
        }

        return convertView;
    }

    /** opens the profile of the clicked comment's author */
    View.OnClickListener onClickCommentToUserProfile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the keyboard before anything else, including when the tap is then ignored.
            activity.hideKeyboard(v);

            CommentItemHolder holder = (CommentItemHolder) v.getTag();
            if (holder != null) {
                GardetraUtils.logd(TAG, "Click comment: " + holder.commentIndex);
                // commentIndex indexes the top-level list; for a reply row the reply is reached
                // through that comment's reply field.
                CommentData theComment = activity.comments.get(holder.commentIndex);
                
                // if logo clicked on a moderator's comment, go nowhere
                if (holder.isReply ? theComment.reply.isCommenterModerator : theComment.isCommenterModerator) {
                    GardetraUtils.logd(TAG, "Block moderator profile access");
                }
                else if (holder.isReply) {
                    // Clickable reply
                    activity.viewUserProfile(theComment.reply.commenterLogin, theComment.reply.commenterId);
                } else {
                    // Clickable primary comment
                    activity.viewUserProfile(theComment.commenterLogin, theComment.commenterId);
                }
            } else {
                GardetraUtils.logd(TAG, "Unknown comment clicked");
            }
        }
    };

    /**
     * A single span instance is shared by every row; the row is identified from the footer
     * TextView's tag, set at bind time, not from the span.
     */
    ClickableSpan onClickFlagComment = new ClickableSpan() {
        @Override
        public void onClick(View v) {
            CommentItemHolder holder = (CommentItemHolder) v.getTag();
            if (holder != null) {
                activity.clickFlagComment(holder.commentIndex, holder.isReply);
                GardetraUtils.logd(TAG, "Click flag comment: " + holder.commentIndex);
            } else {
                GardetraUtils.logd(TAG, "Unknown comment clicked");
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            // Overrides the default link style with gray text and no underline.
            ds.setColor(activity.getResources().getColor(R.color.lightgray));
        }
    };

    /**
     * Used for the flag icon, which is shown only while the viewer has not yet flagged the
     * comment.
     */
    View.OnClickListener onClickFlagImage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CommentItemHolder holder = (CommentItemHolder) v.getTag();
            if (holder != null) {
                activity.clickFlagComment(holder.commentIndex, holder.isReply);
                GardetraUtils.logd(TAG, "Click flag comment: " + holder.commentIndex);
            } else {
                GardetraUtils.logd(TAG, "Unknown comment clicked");
            }
        }
    };

    /**
     * Handles both the "hide" and "unhide" labels with the same activity call; the label only
     * reflects the comment's current isHidden state.
     */
    ClickableSpan onClickHideComment = new ClickableSpan() {
        @Override
        public void onClick(View v) {
            CommentItemHolder holder = (CommentItemHolder) v.getTag();
            if (holder != null) {
                activity.clickHideComment(holder.commentIndex, holder.isReply);
                GardetraUtils.logd(TAG, "Click hide comment: " + holder.commentIndex);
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

    ClickableSpan onClickLikeComment = new ClickableSpan() {
        @Override
        public void onClick(View v) {
            CommentItemHolder holder = (CommentItemHolder) v.getTag();
            if (holder != null) {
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
            // Also paints a highlight background behind the like/unlike text, unlike the other
            // footer links.
            ds.bgColor = activity.getResources().getColor(R.color.highlight_blue_background); 
        }
    };

    /**
     * Attached only in top-level comment footers, so no isReply flag is passed to the activity.
     */
    ClickableSpan onClickCommentToReply = new ClickableSpan() {
        @Override
        public void onClick(View v) {
            CommentItemHolder holder = (CommentItemHolder) v.getTag();
            if (holder != null) {
                GardetraUtils.logd(TAG, "Click comment to reply: " + holder.commentIndex);
                activity.clickCommentToReply(holder.commentIndex);
            } else {
                GardetraUtils.logd(TAG, "Unknown comment clicked");
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            // Same teal as the ForegroundColorSpan set over the "reply" text.
            ds.setColor(activity.getResources().getColor(R.color.teal_blue));
        }
    };
    
	/**
	 * The row model is a string map; "index" must parse to a valid index into activity.comments,
	 * and each flag key read below must be present, since equals is called on the value.
	 */
	View getViewComment(int position, View convertView) {
	    CommentsActivity.TableCellViewItem item = (CommentsActivity.TableCellViewItem) getItem(position);
	    int commentIndex = Integer.parseInt(item.model.get("index"));
	    CommentData theComment = activity.comments.get(commentIndex);
	    CommentItemHolder holder;
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "CommentsAdapter.getViewComment", R.layout.comment, null);

			holder = new CommentItemHolder();
			holder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
			holder.avatar = (ImageView) convertView.findViewById(R.id.comment_avatar);
			holder.comment = (TextView) convertView.findViewById(R.id.comment);

			// The avatar's tag and listener are set once at inflation; the same holder object is
			// reused, and its fields are updated on each bind, so a click always reads the current
			// comment.
			holder.avatar.setTag(holder);
			holder.avatar.setOnClickListener(onClickCommentToUserProfile);
            holder.login = (TextView) convertView.findViewById(R.id.login);

            holder.flag = (ImageView) convertView.findViewById(R.id.comment_flag);
            holder.footer = (TextView) convertView.findViewById(R.id.comment_footer);

            holder.divider = convertView.findViewById(R.id.comment_divider);
			convertView.setTag(holder);
		} else {
			holder = (CommentItemHolder) convertView.getTag();
		}

		// The divider is forced visible on every bind so recycled views never keep it hidden.
		holder.divider.setVisibility(View.VISIBLE);
		
		// display the commenter's login and user props level
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(theComment.commenterLogin);
        // The props-level tag span follows the login text directly.
        ssb.append(GardetraUtils.getPropsTagSpan(activity, theComment.commenterPropsLevel, false));
        holder.login.setText(ssb);
        holder.login.setTextColor(activity.getResources().getColor(R.color.teal_blue));
        
        // Color and typeface are set in both branches because a recycled view may still carry the
        // other style.
        if (theComment.isHidden) {
            holder.comment.setTextColor(activity.getResources().getColor(R.color.gray));
            holder.comment.setTypeface(null, Typeface.ITALIC);
            holder.comment.setText(activity.gardetraApp.getGardetraStringConstant("comments.hidden"));
        } else {
            holder.comment.setTextColor(activity.getResources().getColor(R.color.black));
            holder.comment.setTypeface(null, Typeface.NORMAL);
            holder.comment.setText(theComment.comment);
        }

        // Footer spans receive this TextView on click, so its tag must be the holder.
        holder.footer.setTag(holder);
        int start;
        SpannableStringBuilder footerBuilder = new SpannableStringBuilder();

        // Footer order is: flagged, hide link, date, like count, like link, reply. Example with
        // every flag "1", comment flagged, not hidden, 3 likes, not liked: "flagged • hide • DATE
        // • 3 likes  •  like  • reply".
        if (item.model.get("canFlag").equals("1")) {
            start = footerBuilder.length();
            // Once flagged, the icon is hidden and a "flagged" link appears instead; otherwise the
            // icon is shown with its listener.
            if (theComment.isFlaggedByViewer) {
                holder.flag.setVisibility(View.GONE);
                footerBuilder.append("flagged");
                footerBuilder.setSpan(onClickFlagComment, start, footerBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                footerBuilder.append(" \u2022 ");
            } else {
                holder.flag.setVisibility(View.VISIBLE);
                holder.flag.setTag(holder);
                holder.flag.setOnClickListener(onClickFlagImage);
            }
        } else {
            holder.flag.setVisibility(View.GONE);
        }

        if (item.model.get("canHide").equals("1")) {
            start = footerBuilder.length();
            if (theComment.isHidden) {
                footerBuilder.append("unhide");
            } else {
                footerBuilder.append("hide");
            }
            footerBuilder.setSpan(onClickHideComment, start, footerBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            footerBuilder.append(" \u2022 ");
        }

        // The date is always present, so the separators around the optional parts always have
        // something to join.
        footerBuilder.append(DateUtils.getBulletSeparatedDate(theComment.createdAt));

        // The count shows only when positive, with "1 like" for exactly one and "N likes" for
        // larger counts.
        if (item.model.get("canShowNumLikes").equals("1") && theComment.likeCount > 0) {
            if (theComment.likeCount == 1) {
                footerBuilder.append(" \u2022 1 like");
            } else {
                footerBuilder.append(" \u2022 " + theComment.likeCount + " likes ");
            }
        }

        if (item.model.get("canLike").equals("1")) {
            footerBuilder.append(" \u2022 ");
            // start is taken after the separator, so only the word and its padding spaces are
            // clickable.
            start = footerBuilder.length();
            if (theComment.isLikedByViewer) {
                footerBuilder.append(" unlike ");
            } else {
                footerBuilder.append(" like ");
            }
            footerBuilder.setSpan(onClickLikeComment, start, footerBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (item.model.get("canReply").equals("1")) {
            footerBuilder.append(" \u2022 ");
            start = footerBuilder.length();
            footerBuilder.append("reply");
            // Flags 0 here; the color span and the clickable span cover the same range.
            footerBuilder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.teal_blue)),
                    start, footerBuilder.length(), 0);
            footerBuilder.setSpan(onClickCommentToReply, start, footerBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        holder.footer.setText(footerBuilder);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        holder.footer.setMovementMethod(LinkMovementMethod.getInstance());
        
		// Index and reply flag are written to the holder here, so listeners read them at click
		// time.
		holder.commentIndex = commentIndex;
		holder.isReply = false;

		try {
            int dimension = activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size);
            // The avatar URL requests a square of the avatar dimension; "c" is passed through
            // unchanged. Failures are handled as in the auction image.
            String url = GardetraUtils.getImageUrlWithSize(theComment.commenterAvatar, dimension, dimension, "c");
            imageLoader.DisplayImage(url, holder.avatar, R.drawable.default_avatar50x50);
		} catch (Throwable e) {
		    if (e instanceof OutOfMemoryError) {
		        baseOutOfMemoryHandler(activity, "CommentsAdapter.getViewComment");
		    }
		}

		// Unlike the avatar, the login's listener and tag are set on every bind.
		holder.login.setOnClickListener(onClickCommentToUserProfile);
        holder.login.setTag(holder);
		
        // Background and padding are reset on each bind so recycled views get the same look.
        holder.contentView.setBackgroundColor(activity.getResources().getColor(android.R.color.white));
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
        holder.contentView.setPadding(padding, padding, padding, padding);

		return convertView;
	}

    /**
     * Uses the same holder pattern as getViewComment but with the reply layout, and binds the
     * comment's reply, which must be non-null. Footer order is: like link, count, date, hide link,
     * flagged; there is no reply link.
     */
    View getViewCommentReplied(int position, View convertView) {
        CommentsActivity.TableCellViewItem item = (CommentsActivity.TableCellViewItem) getItem(position);
        int commentIndex = Integer.parseInt(item.model.get("index"));
        CommentData theComment = activity.comments.get(commentIndex);
        // The row's index still points at the parent comment; all shown data comes from its reply.
        CommentData theReply = theComment.reply;
        CommentItemHolder holder;

        if (convertView == null) {
            convertView = inflateWithRetry(activity, "CommentsAdapter.getViewCommentReplied",
                    R.layout.comment_replied, null);

            holder = new CommentItemHolder();
            holder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
            holder.avatar = (ImageView) convertView.findViewById(R.id.comment_avatar);

            holder.avatar.setTag(holder);
            holder.avatar.setOnClickListener(onClickCommentToUserProfile);
            holder.comment = (TextView) convertView.findViewById(R.id.comment);
            holder.login = (TextView) convertView.findViewById(R.id.login);

            holder.flag = (ImageView) convertView.findViewById(R.id.comment_flag);
            holder.footer = (TextView) convertView.findViewById(R.id.comment_footer);

            holder.divider = convertView.findViewById(R.id.comment_divider);
            convertView.setTag(holder);
        } else {
            holder = (CommentItemHolder) convertView.getTag();
        }

        holder.divider.setVisibility(View.VISIBLE);

        // display the commenter's login and user props level
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(theReply.commenterLogin);
        ssb.append(GardetraUtils.getPropsTagSpan(activity, theReply.commenterPropsLevel, false));
        holder.login.setText(ssb);
        holder.login.setTextColor(activity.getResources().getColor(R.color.teal_blue));
        holder.login.setOnClickListener(onClickCommentToUserProfile);
        holder.login.setTag(holder);

        if (theReply.isHidden) {
            holder.comment.setTextColor(activity.getResources().getColor(R.color.gray));
            holder.comment.setTypeface(null, Typeface.ITALIC);
            holder.comment.setText(activity.gardetraApp.getGardetraStringConstant("comments.hidden"));
        } else {
            holder.comment.setTextColor(activity.getResources().getColor(R.color.black));
            holder.comment.setTypeface(null, Typeface.NORMAL);
            holder.comment.setText(theReply.comment);
        }

        holder.footer.setTag(holder);
        int start;
        SpannableStringBuilder footerBuilder = new SpannableStringBuilder();

        // Example with every flag "1", reply liked once, hidden, flagged: " unlike  • 1 like •
        // DATE • unhide • flagged".
        if (item.model.get("canLike").equals("1")) {
            start = footerBuilder.length();
            if (theReply.isLikedByViewer) {
                footerBuilder.append(" unlike ");
            } else {
                footerBuilder.append(" like ");
            }
            footerBuilder.setSpan(onClickLikeComment, start, footerBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            footerBuilder.append(" \u2022 ");
        }

        if (item.model.get("canShowNumLikes").equals("1") && theReply.likeCount > 0) {
            if (theReply.likeCount == 1) {
                footerBuilder.append("1 like");
            } else {
                footerBuilder.append(theReply.likeCount + " likes");
            }
            footerBuilder.append(" \u2022 ");
        }

        footerBuilder.append(DateUtils.getBulletSeparatedDate(theReply.createdAt));

        if (item.model.get("canHide").equals("1")) {
            footerBuilder.append(" \u2022 ");
            start = footerBuilder.length();
            if (theReply.isHidden) {
                footerBuilder.append("unhide");
            } else {
                footerBuilder.append("hide");
            }
            footerBuilder.setSpan(onClickHideComment, start, footerBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (item.model.get("canFlag").equals("1")) {
            // start is taken before the separator, so the flagged link covers the bullet as well
            // as the word.
            start = footerBuilder.length();
            if (theReply.isFlaggedByViewer) {
                holder.flag.setVisibility(View.GONE);
                footerBuilder.append(" \u2022 ");
                footerBuilder.append("flagged");
                footerBuilder.setSpan(onClickFlagComment, start, footerBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                holder.flag.setVisibility(View.VISIBLE);
                holder.flag.setTag(holder);
                holder.flag.setOnClickListener(onClickFlagImage);
            }
        } else {
            holder.flag.setVisibility(View.GONE);
        }

        holder.footer.setText(footerBuilder);
        holder.footer.setMovementMethod(LinkMovementMethod.getInstance());

        holder.commentIndex = commentIndex;
        // Marks the holder as a reply so the shared listeners act on theComment.reply.
        holder.isReply = true;

        try {
            int dimension = activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size);
            String url = GardetraUtils.getImageUrlWithSize(theReply.commenterAvatar, dimension, dimension, "c");
            imageLoader.DisplayImage(url, holder.avatar, R.drawable.default_avatar50x50);
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                baseOutOfMemoryHandler(activity, "CommentsAdapter.getViewCommentReplied");
            }
        }

        holder.contentView.setBackgroundColor(activity.getResources().getColor(android.R.color.white));
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
        holder.contentView.setPadding(padding, padding, padding, padding);

        return convertView;
    }

    /**
	 * Loading indicator row.
	 */
	View getViewLoading(int position, View convertView) {
		if (convertView == null) {
			convertView = inflateWithRetry(activity,
					"CommentsAdaptergetViewLoading", R.layout.cell_message_progress, null);
		}
		return convertView;
	}

    /**
     * Static separator row with no binding.
     */
    View getViewSeparator(int position, View convertView) {
        if (convertView == null) {
            convertView = inflateWithRetry(activity, "CommentsAdapter.getViewSeparator",
                    R.layout.generic_cell_separator, null);
        }
        return convertView;
    }

    /** Fallback view so that getView never returns null */
    View getViewUnknownType(int position, View convertView) {
        if (convertView == null) {
            convertView = inflateWithRetry(activity, "CommentsAdapter.getViewUnknownType",
                    R.layout.space_footer, null);
        }
        return convertView;
    }

    /**
     * Shared by both comment row types; their separate view types keep the layouts in separate
     * recycle pools, so the getTag cast always finds this holder with matching fields.
     */
    static class CommentItemHolder {
        RelativeLayout contentView;
		ImageView avatar;
		TextView comment;
		ImageView flag;
        TextView login, footer;
		/**
		 * Index into activity.comments; isReply chooses whether the listeners act on that comment
		 * or its reply.
		 */
		int commentIndex;
		boolean isReply;
		View divider;
	}

    /**
     * Caches the header's views so rebinding a recycled auction row skips findViewById.
     */
    static class AuctionItemHolder {
        TextView txtAuctionTitle;
        ImageView imgAuctionImage;
        RelativeLayout content;
    }
}
