/*
 * Feeds a list of comments into a RecyclerView and rebuilds the whole view with
 * notifyDataSetChanged after every change. The list can be null until the first add or addAll
 * creates it. Binding shows each comment as its name, a full-width colon and then the text. The
 * name is coloured with the theme colour when the comment's uid equals MainApplication.MY_UID, and
 * grey otherwise. A tap on a row passes that row's bean to whatever listener is registered at the
 * moment of the tap.
 */
package com.calnovan.modules.aliyunplayer.commentlist;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnovan.MainApplication;
import com.calnovan.R;
import com.calnovan.utils.SkinUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AlivcCommentListAdapter extends RecyclerView.Adapter<AlivcCommentListAdapter.ViewHolder> {

    /**
     * The constructor stores the caller's list reference itself, so changes made here are seen by
     * the caller, and the other way round. The list may be null.
     */
    ArrayList<AlivcCommentListBean> commentLists;

    /**
     * Held weakly so the adapter does not keep the context alive. Once it is gone, binding skips
     * name colouring.
     */
    WeakReference<Context> context;
    OnClickListener mOnClickListener;

    public AlivcCommentListAdapter(Context context, ArrayList<AlivcCommentListBean> commentLists) {
        this.context = new WeakReference<>(context);
        this.commentLists = commentLists;
    }

    public void add(AlivcCommentListBean bean) {
        // Comments with empty or null text are dropped without a refresh. The bean itself must not
        // be null, because getText is called on it.
        if (!TextUtils.isEmpty(bean.getText())) {
            if (commentLists == null) {
                commentLists = new ArrayList<>();
            }
            commentLists.add(bean);
            notifyDataSetChanged();
        }
    }


    /**
     * When isAddLastPage is false, the list is cleared first so the page replaces it. When refresh
     * is true, the page is prepended instead of appended. For example, with [c,d] and beans [a,b],
     * (true, true) gives [a,b,c,d] and (true, false) gives [c,d,a,b]. With (false, false) and null
     * beans the list simply ends up empty.
     */
    public void addAll(List<AlivcCommentListBean> beans, boolean isAddLastPage, boolean refresh) {
        if (commentLists == null) {
            commentLists = new ArrayList<>();
        }

        if (!isAddLastPage) {
            commentLists.clear();
        }

        if (beans != null && beans.size() > 0) {
            if (refresh) {
                commentLists.addAll(0, beans);
            } else {
                commentLists.addAll(beans);
            }
        }

        notifyDataSetChanged();
    }



    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void remove(AlivcCommentListBean bean) {
        if (bean != null && commentLists != null) {
            // The bean is matched by equals, and the view refreshes even if nothing was removed.
            commentLists.remove(bean);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes only the first comment whose uid and text both match; two null uids count as
     * matching. Empty text, or no list yet, returns without a refresh.
     */
    public void remove(String uid, String text) {
        Timber.d("remove: uid = %s, text = %s", uid, text);
        if (TextUtils.isEmpty(text) || commentLists == null) {
            return;
        }
        for (int i = 0; i < commentLists.size(); i++) {
            if (TextUtils.equals(uid, commentLists.get(i).getUid()) &&
                    TextUtils.equals(text, commentLists.get(i).getText())) {
                Timber.d("remove: i = %s", i);
                commentLists.remove(i);
                break;
            }
        }
        // This refresh runs whether or not a match was found.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.alivc_comment_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The size check guards against an empty list. The list is not null here, because
        // getItemCount reports 0 rows when it is null.
        int size = commentLists.size();
        if (size > 0) {
            AlivcCommentListBean bean = commentLists.get(position);
            if (bean != null) {
                holder.tvName.setText(bean.getName() + "：");
                holder.tvContent.setText(bean.getText());

                Context context = this.context.get();
                if (context != null) {
                    // The theme colour string comes from SkinUtil and is parsed by
                    // Color.parseColor, so it must be a colour string that method accepts.
                    if (TextUtils.equals(MainApplication.MY_UID, bean.getUid())) {
                        holder.tvName.setTextColor(Color.parseColor(SkinUtil.getThemeColorString(context)));
                    } else {
                        holder.tvName.setTextColor(Color.parseColor("#888888"));
                    }
                }

                // Each bind installs a new listener that captures this row's current bean, so a
                // recycled row reports the comment it was last bound to. mOnClickListener is read
                // at click time, so a listener set after binding still receives clicks.
                holder.mRootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnClickListener != null) {
                            mOnClickListener.onClick(bean);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // A list that was never created shows as zero rows.
        if (null != commentLists) {
            return commentLists.size();
        } else {
            return 0;
        }
    }

    public interface OnClickListener {
        void onClick(AlivcCommentListBean bean);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        TextView tvContent;
        LinearLayout mRootView;//根布局

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_comment_name);
            tvContent = itemView.findViewById(R.id.tv_comment_content);
            mRootView = itemView.findViewById(R.id.item_view);
        }
    }

}
