/*
 * Builds one list row per DynamicEntity. Each row shows the user name, title, time and icon, and
 * taps route to different activities depending on the entity's dType string. The four comment and
 * article types also show a content preview, a list of clickable laud names and a thread of reply
 * lines. Lauds and replies are written into the shared mDynamicList first and the list is redrawn
 * with notifyDataSetChanged; only then are they posted to the server, and a comment whose post
 * fails is taken back out. Any action needing a user first checks MyApplication's current user and
 * opens LoginActivity with request code 5000 when there is none.
 */
package com.lanrotro.zxnews.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Activity.LoginActivity;
import com.lanrotro.zxnews.Activity.NewsWebActivity;
import com.lanrotro.zxnews.Activity.PicNewsDetailActivity;
import com.lanrotro.zxnews.Activity.SubArticleWebViewActivity;
import com.lanrotro.zxnews.Activity.SubDetailActivity;
import com.lanrotro.zxnews.Activity.WebViewActivity;
import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.DynamicEntity;
import com.lanrotro.zxnews.Bean.DynamicReply;
import com.lanrotro.zxnews.Bean.DynamicUser;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.EditTextDialog;
import com.lanrotro.zxnews.Layout.RoundImageView;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态列表适配器
 *
 */
public class DynamicListAdapter extends BaseAdapter {

    /**
     * Log tag for every ZxnewsLog call in this adapter.
     */
    public static final String TAG = "DynamicListAdapter";

    /**
     *context
     */
    private Activity mContext;

    /**
     * 布局加载器
     */
    private LayoutInflater mInflater;

    /**
     *动态列表
     */
    private List<DynamicEntity> mDynamicList;

    /**
     * Shared image loader for both the icon and the content preview, created once per adapter in
     * the constructor.
     */
    private FinalBitmap fb;

    /**
     * 更多操作窗口
     */
    private PopupWindow mMorePopupWindow;

    /**
     * 显示更多操作窗口的宽度
     */
    private int mShowMorePopupWindowWidth;
    /**
     * 显示更多操作窗口的高度
     */
    private int mShowMorePopupWindowHeight;

    /**
     * 构造函数
     *
     * @param context
     * @param dynamicList
     */
    public DynamicListAdapter(Activity context, List<DynamicEntity> dynamicList) {
        // Kept as an Activity rather than a plain Context because the click handlers call
        // startActivityForResult on it.
        mContext = context;
        // The caller's list is stored by reference, so the replies and lauds added or removed
        // below change the same list the caller holds.
        mDynamicList = dynamicList;
        mInflater = LayoutInflater.from(mContext);
        // The loader shows pic_no both while an image is loading and when it fails, so a row never
        // shows an empty image slot.
        fb = FinalBitmap.create(mContext);
        fb.configLoadingImage(R.drawable.pic_no);
        fb.configLoadfailImage(R.drawable.pic_no);
    }

    @Override
    public int getCount() {
        // One row per entity; an empty list gives zero rows.
        return mDynamicList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the DynamicEntity itself, the same object that getView binds.
        return mDynamicList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view;
        // A recycled view still carries the previous row's text, visibility and child views, so
        // every branch below sets visibility explicitly and clears lists before filling them.
        if(convertView != null) {
            view = convertView;
        } else {
            // Inflated without a parent, so the item layout's root layout parameters are not
            // applied here.
            view = mInflater.inflate(R.layout.list_item_dynamic, null);
        }

        // Final so the click listeners created below can capture the entity bound to this row.
        final DynamicEntity dynamic = mDynamicList.get(position);

        RoundImageView iconImg = (RoundImageView) view.findViewById(R.id.list_item_dynamic_icon_img);
        TextView userNameTv = (TextView) view.findViewById(R.id.list_item_dynamic_username_tv);
        TextView operationTv = (TextView) view.findViewById(R.id.list_item_dynamic_operation_tv);
        LinearLayout commentContentLayout = (LinearLayout) view.findViewById(R.id.list_item_dynamic_comment_content_layout);
        ImageView commentContentImg = (ImageView) view.findViewById(R.id.list_item_dynamic_comment_content_img);
        TextView commentContentTv = (TextView) view.findViewById(R.id.list_item_dynamic_comment_content_tv);
        TextView timeTv = (TextView) view.findViewById(R.id.list_item_dynamic_time_tv);
        TextView commentTv = (TextView) view.findViewById(R.id.list_item_dynamic_comment_tv);
        LinearLayout replyInteractionLayout = (LinearLayout) view.findViewById(R.id.list_item_dynamic_reply_interaction_layout);
        final ImageView dynamicMoreImg = (ImageView) view.findViewById(R.id.list_item_dynamic_time_more_img);
        TextView laudListTv = (TextView) view.findViewById(R.id.list_item_dynamic_laud_list_tv);
        LinearLayout laudLayout = (LinearLayout) view.findViewById(R.id.list_item_dynamic_laud_layout);
        LinearLayout replyLayout = (LinearLayout) view.findViewById(R.id.list_item_dynamic_reply_layout);

        // Plain fields shared by every dType; the type-specific parts follow.
        userNameTv.setText(dynamic.getUsername());
        operationTv.setText(dynamic.getdTitle());
        timeTv.setText(dynamic.getTime());

        //用户名称点击,进入Web或者订阅主页
        userNameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A create_news row opens the subscription page for the user id and expects a
                // result with MODIFY_REQUEST; any other type opens the domain URL in
                // WebViewActivity with an empty title. A null dType would throw here, because
                // equals is called on it.
                if(dynamic.getdType().equals("create_news")) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, SubDetailActivity.class);
                    intent.putExtra("id",dynamic.getUserId());
                    mContext.startActivityForResult(intent, SubDetailActivity.MODIFY_REQUEST);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(mContext, WebViewActivity.class);
                    intent.putExtra("title","");
                    intent.putExtra("url",dynamic.getDomainUrl());
                    mContext.startActivity(intent);
                }
            }
        });

        //用户频道图像点击,进入Web或者订阅主页
        iconImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same routing as a tap on the user name, so both targets lead to the
                // same page.
                if(dynamic.getdType().equals("create_news")) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, SubDetailActivity.class);
                    intent.putExtra("id",dynamic.getUserId());
                    mContext.startActivityForResult(intent, SubDetailActivity.MODIFY_REQUEST);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(mContext, WebViewActivity.class);
                    intent.putExtra("title","");
                    intent.putExtra("url",dynamic.getDomainUrl());
                    mContext.startActivity(intent);
                }
            }
        });

        //动态评价图像点击,进入动态或新闻界面
        commentContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // create_news and comment_dingyue open SubArticleWebViewActivity, comment_news
                // opens NewsWebActivity with type 0, and comment_tu_news is split further below. A
                // tap on any other type does nothing.
                if(dynamic.getdType().equals("create_news")){

                    Intent intent = new Intent(mContext,SubArticleWebViewActivity.class);
                    intent.putExtra("newsId", dynamic.getdTypeId());
                    intent.putExtra("url", dynamic.getUrl());
                    mContext.startActivity(intent);
                } else if(dynamic.getdType().equals("comment_news")) {

                    Intent mIntent = new Intent(mContext, NewsWebActivity.class);
                    mIntent.putExtra("newsId", dynamic.getdTypeId());
                    mIntent.putExtra("type", 0);
                    mIntent.putExtra("url", dynamic.getUrl());
                    mContext.startActivity(mIntent);
                } else if(dynamic.getdType().equals("comment_dingyue")) {

                    Intent intent = new Intent(mContext,SubArticleWebViewActivity.class);
                    intent.putExtra("newsId", dynamic.getdTypeId());
                    intent.putExtra("url", dynamic.getUrl());
                    mContext.startActivity(intent);
                } else if(dynamic.getdType().equals("comment_tu_news")) {

                    String url = dynamic.getUrl();

                    ZxnewsLog.d(TAG,"onDynamicItemClickListener comment_tu_news url = " + url);

                    // A picture-news entry without a URL opens the native picture detail screen
                    // with an empty replyNum. An entry with a URL opens the web page with
                    // show_type 1 instead.
                    if(Global.isEmpty(url)) {
                        Intent intent2 = new Intent(mContext, PicNewsDetailActivity.class);
                        intent2.putExtra("newsId", dynamic.getdTypeId());
                        intent2.putExtra("replyNum", "");
                        intent2.putExtra("showType", 0);
                        intent2.putExtra("newsShowType", 0);
                        mContext.startActivity(intent2);
                    } else {
                        //web展示和分享
                        Intent mIntent = new Intent(mContext, NewsWebActivity.class);
                        mIntent.putExtra("newsId", dynamic.getdTypeId());
                        mIntent.putExtra("type", 0);
                        mIntent.putExtra("show_type", 1);//图片新闻,显示图片分享功能
                        mIntent.putExtra("url", url);
                        mContext.startActivity(mIntent);
                    }
                }
            }
        });

        //动态评价
        if(dynamic.getdType().equals("create_news")
                ||dynamic.getdType().equals("comment_news")
                ||dynamic.getdType().equals("comment_dingyue")
                ||dynamic.getdType().equals("comment_tu_news")) {

            // Only these four types reach this branch. They fill the content preview, while every
            // other type falls through to the single-line layout in the else branch.
            fb.display(commentContentImg, dynamic.getImgUrl());
            commentContentTv.setText(dynamic.getdText());
            commentTv.setText(dynamic.getComment());

            // Resets every section to visible first, because a recycled row may have come from a
            // single-line item that hid them.
            commentContentLayout.setVisibility(View.VISIBLE);
            dynamicMoreImg.setVisibility(View.VISIBLE);
            operationTv.setVisibility(View.GONE);
            replyInteractionLayout.setVisibility(View.VISIBLE);
            commentTv.setVisibility(View.VISIBLE);

            //订阅文章
            if(dynamic.getdType().equals("create_news")) {
                // An article post has no comment text of its own, so the comment line is hidden
                // and the operation title is shown instead.
                commentTv.setVisibility(View.GONE);
                operationTv.setVisibility(View.VISIBLE);
            }

            //评论的点赞和回复都为空时，隐藏
            if(dynamic.getLaudUserList().size() < 1
                    && dynamic.getReplyList().size() < 1) {
                // The whole interaction block is hidden only when there are no lauds and no
                // replies; one of either keeps it visible.
                replyInteractionLayout.setVisibility(View.GONE);
            } else {
                replyInteractionLayout.setVisibility(View.VISIBLE);
            }

            //点赞的对象列表
            if(dynamic.getLaudUserList().size() > 0)
            {
                // The text is cleared before appending, because a recycled TextView would
                // otherwise keep the previous row's names.
                laudLayout.setVisibility(View.VISIBLE);
                laudListTv.setText("");

                //遍历所有点赞用户
                for(int i = 0; i < dynamic.getLaudUserList().size(); i++) {
                    //不是第一个人,添加分隔符
                    if(i != 0) {
                        // A separator goes before every name except the first. For example, users
                        // A, B and C give "A , B , C".
                        laudListTv.append(" , ");
                    }

                    DynamicUser user = dynamic.getLaudUserList().get(i);
                    ZxnewsLog.d(TAG, "In for laud user and user = " + user);
                    ZxnewsLog.d(TAG, "In for laud user and username = " + user.getUserName());
                    ZxnewsLog.d(TAG, "In for laud user and user url = " + user.getUserUrl());

                    // Each name is its own clickable span that opens that user's URL, and
                    // LinkMovementMethod is required for the spans to receive taps.
                    laudListTv.append(getClickSpan(user.getUserName(), user.getUserUrl()));
                    laudListTv.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                laudLayout.setVisibility(View.GONE);
            }

            //回复列表
            if(dynamic.getReplyList().size() > 0) {
                // Old reply lines from a recycled row are removed before new ones are added, so
                // they don't pile up.
                replyLayout.removeAllViews();

                for(int i = 0; i < dynamic.getReplyList().size(); i++) {
                    //回复评论
                    final DynamicReply dynamicReply = dynamic.getReplyList().get(i);

                    // A fresh TextView is created for each reply on every bind rather than reused.
                    TextView replayItemTv = new TextView(mContext);
                    replayItemTv.setTextColor(mContext.getResources().getColor(R.color.text_black));
                    replayItemTv.setBackgroundResource(R.drawable.button_select_transparent);

                    // The replier's name is always a link. When rUserName is set, the line reads
                    // like "Tom 回复 Ann : hi"; when it is empty, the reply is to the main post and
                    // reads "Tom : hi".
                    replayItemTv.append(getClickSpan(dynamicReply.getUserName(), dynamicReply.getUserUrl()));

                    //判断被回复的是不是主贴
                    if(!Global.isEmpty(dynamicReply.getrUserName())) {
                        replayItemTv.append(" 回复 ");
                        replayItemTv.append(getClickSpan(dynamicReply.getrUserName(), dynamicReply.getrUserUrl()));
                    }

                    replayItemTv.append(" : " + dynamicReply.getContent());
                    // Without this movement method the ClickableSpan name links would not react to
                    // taps.
                    replayItemTv.setMovementMethod(LinkMovementMethod.getInstance());

                    // The loop index is copied into a final, so the new reply can be inserted
                    // directly after the reply being answered.
                    final int replyIndex = i;
                    replayItemTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The current user is read when the line is tapped, not when it is
                            // bound, so a login made after binding is seen.
                            final UserEntity user = MyApplication.getInstance().getCurrentUser();

                            //如果评论ID为空,则返回
                            if(dynamicReply.getCommentId() == null
                                    || Global.isEmpty(dynamicReply.getCommentId())) {
                                // Replies without a comment id, such as ones added locally and not
                                // yet reloaded, cannot be answered, so the tap is ignored.
                                return;
                            }

                            if(user == null) {
                                //去登录页面
                                Intent intent = new Intent();
                                intent.setClass(mContext, LoginActivity.class);
                                // Request code 5000 is used by every login redirect in this
                                // adapter.
                                mContext.startActivityForResult(intent, 5000);
                            } else {
                                //弹出回复框
                                EditTextDialog editTextDialog = new EditTextDialog(mContext);
                                editTextDialog.setOnEditDialogClickListener(new EditTextDialog.onEditDialogClickListener() {
                                    @Override
                                    public void onEditDialogOkClick(String comment) {

                                        // Whitespace-only input is rejected with a toast and
                                        // nothing is added or sent.
                                        if(Global.isEmpty(comment.trim())){
                                            Toast.makeText(mContext, mContext.getResources().getString(R.string.pls_input_comment), Toast.LENGTH_SHORT).show();
                                        } else {

                                            //并且添加刚创建的评论到列表
                                            DynamicReply reply = new DynamicReply();
                                            // The new reply names the author of the tapped reply
                                            // as its target, so it renders as "me 回复 them : text".
                                            reply.setContent(comment);
                                            reply.setUserName(user.getTruename());
                                            reply.setUserUrl(user.getHomesite());
                                            reply.setrUserName(dynamicReply.getUserName());
                                            reply.setrUserUrl(dynamicReply.getUserUrl());

                                            //将自己刚创建的评论添加到列表
                                            mDynamicList.get(position).getReplyList().add(replyIndex + 1,reply);

                                            // The list is redrawn before the server answers, so
                                            // the reply appears at once.
                                            DynamicListAdapter.this.notifyDataSetChanged();

                                            //发送回复，失败时撤下
                                            sendComment(position, dynamicReply.getCommentId(), comment, reply);
                                        }
                                    }

                                    @Override
                                    public void onEditDialogCancelClick() {

                                    }
                                });
                                editTextDialog.show();
                                // The title is set after show, using the name of the user being
                                // answered.
                                editTextDialog.setTitleText("回复" + dynamicReply.getUserName());
                            }
                        }
                    });
                    replyLayout.addView(replayItemTv);
                }
            } else {
                // With no replies the container is still cleared, so a recycled row shows none of
                // the old lines.
                replyLayout.removeAllViews();
            }
        } else {
            //只有一行动态显示
            commentContentLayout.setVisibility(View.GONE);
            // The single-line layout hides the preview, the more button, the comment text and the
            // interaction block, and leaves only the operation title.
            dynamicMoreImg.setVisibility(View.GONE);
            commentTv.setVisibility(View.GONE);
            operationTv.setVisibility(View.VISIBLE);
            replyInteractionLayout.setVisibility(View.GONE);
        }

        // The icon is only requested when the entity has a non-empty icon URL.
        if(!Global.isEmpty(dynamic.getIconUrl())) {
            fb.display(iconImg, dynamic.getIconUrl());
        }

        //更多
        dynamicMoreImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button view is passed so the popup can be placed next to the button of this
                // particular row.
                showMore(dynamicMoreImg, position);
            }
        });


        // The same view is returned whether it was recycled or newly inflated.
        return view;
    }

    /**
     * 显示更多菜单
     * @param moreBtnView
     * @param position
     */
    private void showMore(final View moreBtnView,final int position) {
        // Reads the entity again by position, so the popup reflects the list's current state,
        // including any laud toggled earlier.
        final DynamicEntity dynamic = mDynamicList.get(position);
        // Any popup still open from another row is closed first; the field then holds only the
        // newly built one.
        if(mMorePopupWindow != null && mMorePopupWindow.isShowing()){
            mMorePopupWindow.dismiss();
        }

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_dynamic_more, null, false);
        // The popup is sized to its content. The BitmapDrawable background together with
        // setOutsideTouchable lets a tap outside the popup dismiss it.
        mMorePopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mMorePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mMorePopupWindow.setOutsideTouchable(true);
        mMorePopupWindow.setTouchable(true);
        // Measuring with unspecified specs gives the content's natural size before it is shown;
        // the offset calculation below needs that size.
        view.measure(0, 0);
        mShowMorePopupWindowWidth = view.getMeasuredWidth();
        mShowMorePopupWindowHeight = view.getMeasuredHeight();

        View parent = mMorePopupWindow.getContentView();

        LinearLayout zanBtn = (LinearLayout) parent.findViewById(R.id.view_dynamic_more_zan);
        LinearLayout commentBtn = (LinearLayout) parent.findViewById(R.id.view_dynamic_more_comment);
        TextView zanTv = (TextView) parent.findViewById(R.id.view_dynamic_zan_tv);

        ZxnewsLog.d(TAG,"In showMore position="+position+" and isLaud = " + dynamic.isLaud());

        // The button label switches between cancel and laud according to the entity's current
        // isLaud flag.
        if(dynamic.isLaud()) {
            zanTv.setText("取消");
        } else {
            zanTv.setText("赞");
        }

        zanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The laud state is toggled first and the popup closed afterwards; zanOperation
                // also handles the not-logged-in case.
                zanOperation(position);
                mMorePopupWindow.dismiss();
            }
        });

        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is closed before any dialog or login screen opens.
                mMorePopupWindow.dismiss();

                final UserEntity user = MyApplication.getInstance().getCurrentUser();

                if(user == null) {
                    //去登录页面
                    Intent intent = new Intent();
                    intent.setClass(mContext, LoginActivity.class);
                    mContext.startActivityForResult(intent,5000);
                } else {
                    //弹出评论对话框
                    EditTextDialog editTextDialog = new EditTextDialog(mContext);
                    editTextDialog.setOnEditDialogClickListener(new EditTextDialog.onEditDialogClickListener() {
                        @Override
                        public void onEditDialogOkClick(String comment) {

                            if(Global.isEmpty(comment.trim())){
                                Toast.makeText(mContext,mContext.getResources().getString(R.string.pls_input_comment),Toast.LENGTH_SHORT).show();
                            } else {

                                //同步更新评论列表
                                DynamicReply reply = new DynamicReply();
                                reply.setContent(comment);
                                reply.setUserName(user.getTruename());
                                reply.setUserUrl(user.getHomesite());
                                // Empty reply-target fields make the new entry render as a
                                // top-level "name : text" line.
                                reply.setrUserName("");
                                reply.setrUserUrl("");

                                // Unlike a reply to a reply, a comment on the dynamic itself is
                                // appended at the end of the list.
                                mDynamicList.get(position).getReplyList().add(reply);

                                DynamicListAdapter.this.notifyDataSetChanged();

                                //发送评论，失败时撤下
                                sendComment(position,dynamic.getCommentId(),comment,reply);
                            }
                        }

                        @Override
                        public void onEditDialogCancelClick() {

                        }
                    });
                    editTextDialog.show();
                    editTextDialog.setTitleText("回复");
                }
            }
        });

        // A window built just above is not showing yet, so the else branch places it.
        if(mMorePopupWindow.isShowing()) {
            mMorePopupWindow.dismiss();
        } else {
            /**
             * 获取操作按钮的高度和位置
             */
            int heightMoreBtnView = moreBtnView.getHeight();
            // The x offset moves the popup left of the button by its own width plus 30 px. The y
            // offset centres it vertically on the button. For example, with a 60 px tall popup and
            // a 40 px button, y = -(60+40)/2 = -50, so the popup's centre lines up with the
            // button's centre.
            mMorePopupWindow.showAsDropDown(moreBtnView, -mShowMorePopupWindowWidth - 30, -(mShowMorePopupWindowHeight + heightMoreBtnView) / 2);
        }
    }

    /**
     * Toggles the current user's laud on one entity: the local list is updated, the matching add
     * or cancel request is posted, and the list is redrawn.
     */
    private void zanOperation(int position) {
        // Without a logged-in user, only the login screen is opened and no state changes.
        UserEntity user = MyApplication.getInstance().getCurrentUser();
        //判断是否登录
        if(user == null) {
            //去登录页面
            Intent intent = new Intent();
            intent.setClass(mContext, LoginActivity.class);
            mContext.startActivityForResult(intent,5000);
        } else {
            DynamicEntity dynamic = mDynamicList.get(position);
            // The old value is kept because the branch below depends on what the state was before
            // the flip.
            boolean isLaud = dynamic.isLaud();

            ZxnewsLog.d(TAG,"In zanOperation and position = " + position + " isLaud = " + isLaud);

            //更新本地数据
            dynamic.setIsLaud(!isLaud);
            if(isLaud) {
                ArrayList<DynamicUser> laudUserList = dynamic.getLaudUserList();

                //移除点赞的用户记录
                for(int i = 0; i < laudUserList.size(); i ++) {
                    // Laud entries store user ids as strings, so the numeric id is turned into a
                    // string with "" + before comparing.
                    if(laudUserList.get(i).getUserId().equals("" + user.getUserId())) {
                        laudUserList.remove(i);
                    }
                }

                cancelZan(""+user.getUserId(),dynamic.getId());
            } else {
                DynamicUser dynamicUser = new DynamicUser();
                // The local laud entry is built from the logged-in user's id, real name and
                // homepage, so the new name shows up as a link.
                dynamicUser.setUserId("" + user.getUserId());
                dynamicUser.setUserName(user.getTruename());
                dynamicUser.setUserUrl(user.getHomesite());
                dynamic.getLaudUserList().add(dynamicUser);

                //增加点赞
                addZan(""+user.getUserId(),dynamic.getId());
            }

            //更新列表
            this.notifyDataSetChanged();
        }
    }

    /**
     * 增加赞
     */
    private void addZan(final String userId,String dynamicId) {
        // A new FinalHttp client is created for every request; nothing is shared between calls.
        FinalHttp fh = new FinalHttp();
        String url = "http://api.host.example/?m=user_dynamic&a=laud";
        AjaxParams params = new AjaxParams();
        params.put("user_id", userId);
        params.put("dynamic_id", dynamicId);

        ZxnewsLog.d(TAG,"In addZan and userId = "+userId);
        ZxnewsLog.d(TAG,"In addZan and dynamicId = "+dynamicId);

        // The post runs asynchronously, and one of the callbacks below reports the result.
        fh.post(url, params, new AjaxCallBack<Object>() {

            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "addZan onStart ");
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();

                ZxnewsLog.d(TAG, "addZan onSuccess content = " + content);
                try {
                    JSONObject result = new JSONObject(content);
                    // Laud endpoints signal success with status "success", unlike the comment
                    // endpoint, which uses "0". On any other status the server's msg is shown as a
                    // toast.
                    if(!result.getString("status").equals("success")){
                        Toast.makeText(mContext, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON is only printed; no message is shown to the
                    // user.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // A network failure is only logged.
                ZxnewsLog.d(TAG, "addZan onFailure strMsg = " + strMsg);
            }

        });
    }

    /**
     * 去除赞
     */
    private void cancelZan(String userId,String dynamicId) {
        // Mirrors addZan with the cancel action and takes the same user and dynamic ids.
        FinalHttp fh = new FinalHttp();
        String url = "http://api.host.example/?m=user_dynamic&a=cancel_laud";
        AjaxParams params = new AjaxParams();
        params.put("user_id", userId);
        params.put("dynamic_id", dynamicId);

        ZxnewsLog.d(TAG,"In cancelZan and userId = "+userId);
        ZxnewsLog.d(TAG,"In cancelZan and dynamicId = "+dynamicId);

        fh.post(url, params, new AjaxCallBack<Object>() {

            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "cancelZan onStart ");
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();

                ZxnewsLog.d(TAG, "cancelZan onSuccess content = " + content);
                try {
                    JSONObject result = new JSONObject(content);
                    // The same "success" status rule as addZan applies, with the server's msg
                    // shown on anything else.
                    if(!result.getString("status").equals("success")){
                        Toast.makeText(mContext, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "cancelZan onFailure strMsg = " + strMsg);
            }

        });
    }

    /**
     *
     * 获取点击样式
     * @param title
     * @param url
     * @return
     */
    private SpannableString getClickSpan(String title,final String url) {

        ZxnewsLog.d(TAG,"In getClickSpan and title = " + title + " and url = " + url);

        // The whole title becomes one link that opens the given URL in WebViewActivity with an
        // empty title.
        SpannableString nameSpan = new SpannableString(title);
        ClickableSpan clicksSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setClass(mContext, WebViewActivity.class);
                intent.putExtra("title","");
                intent.putExtra("url",url);
                mContext.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the link in the app's green and removes the default underline.
                ds.setColor(mContext.getResources().getColor(R.color.text_green));

                //去掉链接的下划线
                ds.setUnderlineText(false);
            }
        };
        // The span covers the characters 0 to title.length(), the full name.
        nameSpan.setSpan(clicksSpan, 0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return nameSpan;
    }

    /**
     * 发送评论
     */
    private void sendComment(final int position, String parentId, String comment, final DynamicReply reply) {
        // Without a logged-in user nothing is sent and the optimistic reply stays in the list.
        UserEntity user = MyApplication.getInstance().getCurrentUser();

        if(user != null) {
            // The entity is captured here, so the callbacks remove the reply from this entity even
            // if the list is reordered before the response arrives.
            final DynamicEntity mDynamicEntity = mDynamicList.get(position);

            String url = "";
            String showType = "0";
            // Subscription types (create_news and comment_dingyue) post to the subscription
            // comment endpoint, and news types post to the news comment endpoint. Only
            // comment_tu_news sets showType to "1".
            if(mDynamicEntity.getdType().equals("create_news")) {
                url = "http://sub.host.example/mobile/interface/add_comment";
            } else if(mDynamicEntity.getdType().equals("comment_news")) {
                url = "http://api.host.example/?m=news&a=comment";
                showType = "0";
            } else if(mDynamicEntity.getdType().equals("comment_dingyue")) {
                url = "http://sub.host.example/mobile/interface/add_comment";
            } else if(mDynamicEntity.getdType().equals("comment_tu_news")) {
                url = "http://api.host.example/?m=news&a=comment";
                showType = "1";
            }

            FinalHttp fh = new FinalHttp();
            AjaxParams params = new AjaxParams();

            // The type id is sent under both id and news_id, so one parameter set serves both
            // endpoint families.
            params.put("id",""+mDynamicEntity.getdTypeId());

            params.put("news_id", "" + mDynamicEntity.getdTypeId());
            // parent_id is either a reply's comment id or the dynamic's own comment id, depending
            // on the caller.
            params.put("parent_id", parentId);
            params.put("author", user.getTruename());
            params.put("author_id", ""+user.getUserId());
            params.put("content", comment);
            params.put("show_type", showType);//0 评论, 1图片新闻评论

            ZxnewsLog.d(TAG,"========================sendComment===========================");
            ZxnewsLog.d(TAG,"url = " + url);
            ZxnewsLog.d(TAG,"dynamic.getdTypeId() = " + mDynamicEntity.getdTypeId());
            ZxnewsLog.d(TAG,"parentId = " + parentId);
            ZxnewsLog.d(TAG,"user.getTruename() = " + user.getTruename());
            ZxnewsLog.d(TAG,"user.getUserId() = " + user.getUserId());
            ZxnewsLog.d(TAG,"comment = " + comment);
            ZxnewsLog.d(TAG,"showType = " + showType);
            ZxnewsLog.d(TAG,"params = " + params.toString());
            ZxnewsLog.d(TAG,"============================end===============================");

            fh.post(url, params, new AjaxCallBack<Object>() {

                @Override
                public void onStart() {
                    ZxnewsLog.d(TAG, "sendComment onStart ");
                }

                @Override
                public void onSuccess(Object o) {
                    String content = o.toString();

                    ZxnewsLog.d(TAG, "sendComment onSuccess content = " + content);
                    try {
                        JSONObject result = new JSONObject(content);
                        // Comment endpoints report success with status "0". Any other status shows
                        // the server message and removes the reply added before posting, then
                        // redraws the list.
                        if(!result.getString("status").equals("0")) {
                            Toast.makeText(mContext, result.getString("msg"), Toast.LENGTH_SHORT).show();
                            mDynamicEntity.getReplyList().remove(reply);
                            DynamicListAdapter.this.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        // A response that cannot be parsed leaves the optimistic reply in place.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    ZxnewsLog.d(TAG, "sendComment onFailure strMsg = " + strMsg);
                    // On a network failure the user sees a generic failure toast, and the reply
                    // that was added locally is removed again.
                    Toast.makeText(mContext, R.string.send_comment_fail, Toast.LENGTH_SHORT).show();
                    mDynamicEntity.getReplyList().remove(reply);
                    DynamicListAdapter.this.notifyDataSetChanged();
                }

            });
        }
    }

}
