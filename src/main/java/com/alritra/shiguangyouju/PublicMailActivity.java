/*
 * Lists public mails held in the static al_pbmails list, which other code must fill before this
 * activity starts. onCreate sorts the list with the read-state comparator, then builds one card
 * per mail in lin_all; tapping a card passes its entity to ShowMailContentActivity. On API 23 and
 * later, a scroll listener plays a fade of tv_top whenever the view is back at the top and logs
 * reaching the bottom.
 */
package com.alritra.shiguangyouju;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alritra.shiguangyouju.m.PublicMailEntity;
import com.alritra.shiguangyouju.util.ComparatorUtil;
import com.alritra.shiguangyouju.util.MyLog;
import com.alritra.shiguangyouju.util.ScreenUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class PublicMailActivity extends AppCompatActivity {
    /**
     * Shared input set before launch; a null list makes the sort in onCreate throw.
     */
    public static ArrayList<PublicMailEntity> al_pbmails;
    private TextView tv_top;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_mail);

        //按照读取状况，对al_pbmails排序
        sort_al_pbmails();
        LinearLayout lin_all = (LinearLayout) findViewById(R.id.lin_all);
        tv_top = (TextView) findViewById(R.id.tv_top);
        init_view_mails(lin_all);
        final ScrollView scView = (ScrollView) findViewById(R.id.ScrollView);

        //滑动监听，用来检测是否到达顶部
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setOnScrollChangeListener exists only from API 23, hence the version check; older
            // devices get no top or bottom detection.
            scView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Fires on every scroll event while at the top, so the fade can restart
                    // repeatedly.
                    if (scView.getScrollY() == 0) //顶部位置
                    {
                        MyLog.Write("到顶部了");
                        do_animatetion();
                    }
                    // At the bottom, the content height equals the scroll offset plus the visible
                    // height: content 2000 px tall in an 800 px view reaches the bottom at scrollY
                    // 1200.
                    View childAt = scView.getChildAt(0);
                    if (childAt != null) {
                        //底部位置
                        if (childAt.getMeasuredHeight() == scView.getScrollY() + scView
                                .getHeight()) {
                            MyLog.Write("到底部了");
                        }
                    }
                }
            });
        }
    }

    //初始化view数据
    private void init_view_mails(LinearLayout lin_all) {
        for (int i = 0; i < al_pbmails.size(); i++) {
            final PublicMailEntity pbmailentity = al_pbmails.get(i);
            RelativeLayout layout_in_all = (RelativeLayout) getLayoutInflater().inflate(R.layout.publicmailcontents, null);
            TextView tv_likes = (TextView) layout_in_all.findViewById(R.id.tv_likes);
            tv_likes.setText(pbmailentity.getLikes() + "");
            TextView tv_comments = (TextView) layout_in_all.findViewById(R.id.tv_comments);
            tv_comments.setText(pbmailentity.getComments() + "");
            TextView tv_sendtime = (TextView) layout_in_all.findViewById(R.id.tv_sendtime);
            tv_sendtime.setText("寄出时间：" + format_sendtime(pbmailentity.getSendtime()));
            TextView tv_content = (TextView) layout_in_all.findViewById(R.id.tv_content);
            // Line breaks become spaces and four spaces are prefixed, so each card shows the text
            // as one indented paragraph.
            tv_content.setText("    " + pbmailentity.getMail_comtent().replaceAll("\r|\n", " "));
            ImageView img_new = (ImageView) layout_in_all.findViewById(R.id.img_new);
            // The new badge shows only for unread mails; INVISIBLE keeps its space, so cards lay
            // out the same either way.
            if (pbmailentity.getIsread()) {
                img_new.setVisibility(View.INVISIBLE);
            } else {
                img_new.setVisibility(View.VISIBLE);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout
                    .LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins of 20 dp left, top and right and 15 dp bottom are converted to pixels for
            // this screen's density.
            params.setMargins(ScreenUtil.dip2px(getApplicationContext(), 20), ScreenUtil
                    .dip2px(getApplicationContext(), 20), ScreenUtil.dip2px
                    (getApplicationContext(), 20), ScreenUtil
                            .dip2px(getApplicationContext(), 15));
            layout_in_all.setLayoutParams(params);
            // Each card goes in at index 1, ahead of cards added earlier, so the order is reversed
            // below the first child: for list A, B, C the layout becomes first child, C, B, A.
            // lin_all must already hold a child at index 0 or addView throws.
            lin_all.addView(layout_in_all, 1);
            layout_in_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PublicMailActivity.this, ShowMailContentActivity.class);
                    // pbmailentity is a new final variable on each pass, so each card's listener
                    // opens its own mail.
                    intent.putExtra("pbmailentity", pbmailentity);
                    startActivity(intent);
                }
            });

        }
    }

    // 按照阅读状态对 al_pbmails 排序
    private void sort_al_pbmails() {
        // Sorts in place, so the new order is also seen by any other code that reads the shared
        // static list.
        ComparatorUtil.pb_mail_entity_ReadComparator comparator = new ComparatorUtil.pb_mail_entity_ReadComparator();
        Collections.sort(al_pbmails, comparator);
        MyLog.Write(al_pbmails.toString());
    }

    /**
     * Reformats a yyyy-MM-dd send date into the yyyy年MM月dd日 display form; both formatters are
     * created on each call.
     */
    private String format_sendtime(String sendtime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
        Date d = null;
        try {
            d = simpleDateFormat1.parse(sendtime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return simpleDateFormat.format(d);
    }

    // 拉取新邮件时显示动画
    private void do_animatetion() {
        // The set holds only the alpha fade, taking tv_top from fully opaque to transparent over
        // 3000 ms.
        AnimationSet animationSet = new AnimationSet(true);//true指定使用一个插值器对象
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -200);
        translateAnimation.setDuration(1500);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 2, 0, 2, Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1500);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(3000);
        animationSet.addAnimation(alphaAnimation);
        tv_top.startAnimation(animationSet);
        // The listener makes tv_top visible while the fade plays and hides it again when the fade
        // ends, so the label appears only during the effect.
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                MyLog.Write("动画开始");
                tv_top.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MyLog.Write("动画结束");
                tv_top.setVisibility(View.INVISIBLE);
            }


            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
