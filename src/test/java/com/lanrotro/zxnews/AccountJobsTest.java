package com.lanrotro.zxnews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.lanrotro.zxnews.Activity.AboutActivity;
import com.lanrotro.zxnews.Activity.ExchangeRecordActivity;
import com.lanrotro.zxnews.Activity.FeedbackActivity;
import com.lanrotro.zxnews.Activity.GuideActivity;
import com.lanrotro.zxnews.Activity.InviteUrlActivity;
import com.lanrotro.zxnews.Activity.LoginActivity;
import com.lanrotro.zxnews.Activity.MainTabActivity;
import com.lanrotro.zxnews.Activity.ModifyPassWordActivity;
import com.lanrotro.zxnews.Activity.MyCommentActivity;
import com.lanrotro.zxnews.Activity.MyFavoriteActivity;
import com.lanrotro.zxnews.Activity.RegisterActivity;
import com.lanrotro.zxnews.Activity.RegisterActivity2;
import com.lanrotro.zxnews.Activity.RegisterActivity3;
import com.lanrotro.zxnews.Activity.SettingsActivity;
import com.lanrotro.zxnews.Activity.UserContactActivity;
import com.lanrotro.zxnews.Activity.UserDetailActivity;
import com.lanrotro.zxnews.Activity.VerifyMobileActivity;
import com.lanrotro.zxnews.Activity.WelcomeActivity;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.CheckButton;
import com.lanrotro.zxnews.Manager.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs J13-J17, J19-J21, J30 through the real screens against the backend stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the avatar is a real JPEG, encoded and decoded
public class AccountJobsTest extends Backend {
    /**
     * The broadcast action sent on each login or logout; the tests count how many were sent.
     */
    private static final String LOGIN_STATUS = "action_refresh_user_login_status";

    // ---- one test per job ----

    @Test
    public void j13_registerInThreeStepsThenLogIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.activity_login_register).performClick();
        RegisterActivity r1 = Backend.next(login);
        String mobile = "13600136000";
        type(r1, R.id.activity_register_phone_num_edit, mobile);
        r1.findViewById(R.id.activity_register_send_captcha_btn).performClick();
        // The countdown starts at 120 seconds once the code is sent. One idle second moves it to
        // 119.
        Backend.waitFor(() -> "120秒".equals(text(r1, R.id.activity_register_send_captcha_btn)));
        assertEquals("验证码已发送", toast());
        idle(1000);
        assertEquals("119秒", text(r1, R.id.activity_register_send_captcha_btn));

        // The code is taken from the server side, as the SMS would carry it.
        type(r1, R.id.activity_register_captcha_edit, server.smsCode(mobile));
        r1.findViewById(R.id.activity_register_next_btn).performClick();
        RegisterActivity2 r2 = Backend.next(r1);
        type(r2, R.id.activity_register2_password_edit, "abc123");
        type(r2, R.id.activity_register2_confirm_password_edit, "abc123");
        r2.findViewById(R.id.activity_register2_next_btn).performClick();
        RegisterActivity3 r3 = Backend.next(r2);
        type(r3, R.id.activity_register3_nick_name_edit, "赵新人");
        r3.findViewById(R.id.activity_register3_job_state_btn).performClick();
        // Picking job state 0 brings up the company list next; index 2 is the company checked
        // below.
        choose(dialog("从业状态"), 0);
        assertEquals("在职", text(r3, R.id.activity_register3_job_state_tv));
        choose(dialog("从事企业"), 2);
        assertEquals("长城汽车", text(r3, R.id.activity_register3_select_company_tv));
        r3.findViewById(R.id.activity_register3_summit_btn).performClick();
        Backend.waitFor(r3::isFinishing);
        assertEquals("注册成功", toast());
        // Finishing registration closes all three register screens but leaves the login screen
        // open and nobody logged in.
        assertTrue(r1.isFinishing() && r2.isFinishing());
        assertFalse(login.isFinishing());
        assertNull(user());

        Backend.logIn(mobile, "abc123");
        assertEquals("赵新人", user().getTruename());
        assertEquals("长城汽车", user().getJobCorp());
    }

    /** A company taken, then the job state switched while its list does not come: the company is not sent as an identity. */
    @Test
    public void switchedJobStateDropsTheCompanyTaken() {
        RegisterActivity3 r3 = Robolectric.buildActivity(RegisterActivity3.class).setup().get();
        type(r3, R.id.activity_register3_nick_name_edit, "赵新人");
        r3.findViewById(R.id.activity_register3_job_state_btn).performClick();
        choose(dialog("从业状态"), 0);
        choose(dialog("从事企业"), 2);
        // With the server stopped, the list for the next job state never arrives. The company
        // chosen earlier must not be sent with that state.
        server.stop();
        r3.findViewById(R.id.activity_register3_job_state_btn).performClick();
        choose(dialog("从业状态"), 1); // 关系户: the identity list does not come
        refused(r3, R.id.activity_register3_summit_btn, "请选择企业！");
    }

    @Test
    public void j14_logInThenLogOut() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.activity_login_user_edit, Backend.MOBILE);
        type(login, R.id.activity_login_password_edit, Backend.PASSWORD);
        login.findViewById(R.id.activity_login_btn).performClick();
        Backend.waitFor(login::isFinishing);
        // The login toast reports points earned.
        assertTrue(toast(), toast().contains("积分+"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("张小新", user().getTruename());
        assertEquals(Backend.MOBILE, credentials().getString("username", null));
        assertEquals(Backend.PASSWORD, credentials().getString("password", null));
        // One broadcast is sent for the login; logout below sends the second.
        assertEquals(1, broadcasts(LOGIN_STATUS));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.activity_settings_logout).performClick();
        confirm();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("已退出登录", toast());
        assertNull(user());
        // Logout empties the stored credentials completely.
        assertTrue(credentials().getAll().isEmpty());
        assertEquals(2, broadcasts(LOGIN_STATUS));
    }

    /** Settings opened while logged out: 退出登录 confirmed closes the screen as it does logged in. */
    @Test
    public void logOutWhileLoggedOut() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.activity_settings_logout).performClick();
        confirm();
        assertTrue(settings.isFinishing());
        assertEquals("已退出登录", toast());
    }

    @Test
    public void j15_editProfileFieldsJobAreaAndIcon() throws Exception {
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        UserDetailActivity detail = openProfile();
        // The username row shows the mobile used to log in.
        assertEquals(Backend.MOBILE, text(detail, R.id.activity_user_detail_username_tv));

        editField(detail, R.id.activity_user_detail_true_name_tv, "张大新");
        assertEquals("张大新", user().getTruename());
        editField(detail, R.id.activity_user_detail_designation_tv, "编辑");
        editField(detail, R.id.activity_user_detail_belong_system_tv, "新闻系统");
        editField(detail, R.id.activity_user_detail_bbs_intro_tv, "你好");

        tapRow(detail, R.id.activity_user_detail_sex_tv);
        choose(dialog("修改性别"), 1);
        Backend.waitFor(() -> "女".equals(text(detail, R.id.activity_user_detail_sex_tv)));

        tapRow(detail, R.id.activity_user_detail_job_status_tv);
        choose(dialog("从业状态"), 1);
        // Job state 1 opens the identity list instead of the company list, and the extra row takes
        // that title.
        choose(dialog("身份状态"), 2);
        Backend.waitFor(() -> "校友".equals(text(detail, R.id.activity_user_detail_job_status_extra_tv)));
        assertEquals("关系户", text(detail, R.id.activity_user_detail_job_status_tv));
        assertEquals("身份状态", text(detail, R.id.activity_user_detail_job_status_extra_title_tv));

        tapRow(detail, R.id.activity_user_detail_area_tv);
        choose(dialog("选择省份"), 2);
        choose(dialog("选择城市"), 2);
        // Province and city are shown joined by one space.
        Backend.waitFor(() -> "广东 珠海".equals(text(detail, R.id.activity_user_detail_area_tv)));

        // the icon: gallery pick, 1:1 crop into the same uri, Base64 upload, then shown
        String oldIcon = user().getIcon();
        Uri picked = Uri.parse("content://media/external/images/media/41");
        serveImage(picked, 200, 150);
        tapRow(detail, R.id.activity_user_detail_icon_img);
        choose(dialog("选择图片"), 1);
        Intent gallery = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        shadowOf(detail).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop screen writes back into the picked uri, so serving that uri again at 100×100
        // stands for its output.
        assertEquals(picked, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        serveImage(picked, 100, 100); // what the crop screen writes
        shadowOf(detail).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The upload is done once the user's icon url changes.
        Backend.waitFor(() -> !oldIcon.equals(user().getIcon()));
        assertTrue(user().getIcon(), user().getIcon().contains("/upload/"));
        ImageView icon = detail.findViewById(R.id.activity_user_detail_icon_img);
        // (Robolectric's ImageDecoder, behind MediaStore.getBitmap, keeps the size but not the pixels)
        Backend.waitFor(() -> showsPicture(icon, 100, 100));

        detail.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void j16_contactDetailsAndMobileChange() {
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        UserDetailActivity detail = openProfile();
        tapLabel(detail, "联系方式");
        UserContactActivity contact = Backend.next(detail);
        Backend.waitFor(() -> Backend.MOBILE.equals(text(contact, R.id.activity_user_contact_mobile_tv)));

        tapRow(contact, R.id.activity_user_contact_qq_tv);
        typeInDialog("12345678");
        Backend.waitFor(() -> "12345678".equals(text(contact, R.id.activity_user_contact_qq_tv)));

        String mobile = "13500135000";
        tapRow(contact, R.id.activity_user_contact_mobile_tv);
        // The intent is kept so its result can be handed back to the contact screen by hand.
        Intent verifyIntent = shadowOf(contact).peekNextStartedActivity();
        VerifyMobileActivity verify = Backend.next(contact);
        type(verify, R.id.activity_verify_modify_mobile_edit_tv, mobile);
        verify.findViewById(R.id.activity_verify_modify_captcha_btn).performClick();
        Backend.waitFor(() -> "120秒".equals(text(verify, R.id.activity_verify_modify_captcha_btn)));
        type(verify, R.id.activity_verify_modify_captcha_edit, server.smsCode(mobile));
        verify.findViewById(R.id.activity_verify_modify_summit_btn).performClick();
        Backend.waitFor(verify::isFinishing);
        assertEquals("手机号修改成功", toast());
        shadowOf(contact).receiveResult(verifyIntent, shadowOf(verify).getResultCode(), null);
        Backend.waitFor(() -> mobile.equals(text(contact, R.id.activity_user_contact_mobile_tv)));

        // The new mobile logs in with the unchanged password.
        Backend.logIn(mobile, Backend.PASSWORD);
        assertEquals("张小新", user().getTruename());
    }

    @Test
    public void j17_passwordChangeThenOnlyTheNewOneLogsIn() {
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        UserDetailActivity detail = openProfile();
        tapLabel(detail, "修改密码");
        ModifyPassWordActivity modify = Backend.next(detail);
        type(modify, R.id.activity_modify_password_old_edit, Backend.PASSWORD);
        type(modify, R.id.activity_modify_password_new_edit, "654321");
        type(modify, R.id.activity_modify_password_confirm_new_edit, "654321");
        modify.findViewById(R.id.activity_modify_password_summit_btn).performClick();
        Backend.waitFor(modify::isFinishing);
        assertEquals("密码修改成功，请重新登录", toast());
        assertTrue(detail.isFinishing());
        // A password change closes the profile as well and leaves the login screen next.
        assertEquals(LoginActivity.class.getName(), screen(modify));

        assertFalse(logInOnce(Backend.MOBILE, Backend.PASSWORD));
        assertEquals("用户名或密码错误", toast());
        assertTrue(logInOnce(Backend.MOBILE, "654321"));
    }

    @Test
    public void j30_meTabOffersLoginThenShowsTheUserAndOpensEachRow() {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.activity_main_tab_me).performClick();
        // This lets the fragment switch and its views bind before they are read.
        idle(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_main_me_user_info_login_remind).getVisibility());
        assertEquals(LoginActivity.class, opens(main, R.id.fragment_main_me_top_part));
        assertEquals(LoginActivity.class, opens(main, R.id.fragment_main_me_my_comment));

        Backend.logIn(Backend.MOBILE, Backend.PASSWORD); // its broadcast refreshes the tab
        TextView unread = main.findViewById(R.id.fragment_main_me_my_comment_unread_count_tv);
        Backend.waitFor(() -> unread.getVisibility() == View.VISIBLE);
        // The server reports one unread reply for this user.
        assertEquals("1", unread.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_main_me_user_info_login_remind).getVisibility());
        assertEquals("张小新", text(main, R.id.fragment_main_me_user_info_truename));

        assertEquals(UserDetailActivity.class, opens(main, R.id.fragment_main_me_top_part));
        assertEquals(MyFavoriteActivity.class, opens(main, R.id.fragment_main_me_my_favorite));
        assertEquals(MyCommentActivity.class, opens(main, R.id.fragment_main_me_my_comment));
        assertEquals(ExchangeRecordActivity.class, opens(main, R.id.fragment_main_me_exchange_record));
        assertEquals(InviteUrlActivity.class, opens(main, R.id.fragment_main_me_invite));
        assertEquals(SettingsActivity.class, opens(main, R.id.fragment_main_me_settings));
    }

    @Test
    public void j19_settingsPushCacheVersionAndRows() throws Exception {
        File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.bin");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            // 2048 bytes are shown as 2KB.
            out.write(new byte[2048]);
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("2KB", text(settings, R.id.activity_settings_clear_cache_tv));
        // A user is logged in first, so the check below that the database survives cache clearing
        // has a user to find.
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        settings.findViewById(R.id.activity_settings_clear_cache).performClick();
        confirm();
        assertEquals("0B", text(settings, R.id.activity_settings_clear_cache_tv));
        assertFalse(junk.exists());
        assertNotNull(new UserManager(RuntimeEnvironment.getApplication()).find()); // the database stays

        assertTrue(pushChecked(settings));
        settings.findViewById(R.id.activity_settings_message_remind).performClick();
        assertFalse(pushChecked(settings));
        assertFalse(PushManager.getInstance().isPushTurnedOn());
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(pushChecked(again)); // kept
        // A fresh start through the welcome screen must not turn push back on.
        Robolectric.buildActivity(WelcomeActivity.class).setup(); // and the next start keeps it off
        assertFalse(PushManager.getInstance().isPushTurnedOn());
        again.findViewById(R.id.activity_settings_message_remind).performClick();
        assertTrue(pushChecked(again));
        assertTrue(PushManager.getInstance().isPushTurnedOn());

        settings.findViewById(R.id.activity_settings_check_new_version).performClick();
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_view_text) != null);
        Dialog version = ShadowDialog.getLatestDialog();
        assertEquals("检查版本", ((TextView) version.findViewById(R.id.dialog_text_view_title)).getText().toString());
        assertEquals("已是最新版本", ((TextView) version.findViewById(R.id.dialog_text_view_text)).getText().toString());

        assertEquals(AboutActivity.class, opens(settings, R.id.activity_settings_about_app));
        assertEquals(FeedbackActivity.class, opens(settings, R.id.activity_settings_feedback));
        // About and feedback keep settings open; the guide closes it.
        assertFalse(settings.isFinishing());
        assertEquals(GuideActivity.class, opens(settings, R.id.activity_settings_start_guide));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void j20_feedbackIsSentAndClosesTheScreen() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(feedback, R.id.activity_feedback_edit, "希望增加夜间模式");
        feedback.findViewById(R.id.activity_feedback_summit_btn).performClick();
        Backend.waitFor(feedback::isFinishing);
        assertEquals("感谢您的反馈", toast());
    }

    @Test
    public void j21_aboutReloadsAfterAFailure() {
        // The server is stopped before the screen opens, so the first load fails and the fail view
        // shows.
        server.stop();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View failView = about.findViewById(R.id.base_load_fail_View);
        Backend.waitFor(() -> failView.getVisibility() == View.VISIBLE);

        // The field is replaced because the old server stays stopped.
        server = Backend.start();
        about.findViewById(R.id.base_reload_btn).performClick();
        Backend.waitFor(() -> about.findViewById(R.id.base_content).getVisibility() == View.VISIBLE);
        assertTrue(text(about, R.id.activity_about_content_tv).startsWith("中兴新闻客户端"));
        assertEquals(View.GONE, failView.getVisibility());
    }

    // ---- the checks the jobs rest on ----

    @Test
    public void emptyOrMismatchedFieldsAreRefusedBeforeAnyRequest() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        refused(login, R.id.activity_login_btn, "请输入用户名/手机号");
        type(login, R.id.activity_login_user_edit, Backend.MOBILE);
        refused(login, R.id.activity_login_btn, "请输入密码");

        RegisterActivity r1 = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        refused(r1, R.id.activity_register_send_captcha_btn, "请输入手机号码！");
        refused(r1, R.id.activity_register_next_btn, "请输入手机号码！");
        type(r1, R.id.activity_register_phone_num_edit, "13600136000");
        refused(r1, R.id.activity_register_next_btn, "请输入验证码！");

        RegisterActivity2 r2 = Robolectric.buildActivity(RegisterActivity2.class).setup().get();
        refused(r2, R.id.activity_register2_next_btn, "请输入登录密码！");
        type(r2, R.id.activity_register2_password_edit, "abc123");
        refused(r2, R.id.activity_register2_next_btn, "请确认登录密码！");
        type(r2, R.id.activity_register2_confirm_password_edit, "abc124");
        refused(r2, R.id.activity_register2_next_btn, "两次输入的密码不一致！");

        RegisterActivity3 r3 = Robolectric.buildActivity(RegisterActivity3.class).setup().get();
        refused(r3, R.id.activity_register3_summit_btn, "请输入昵称！");
        type(r3, R.id.activity_register3_nick_name_edit, "赵新人");
        refused(r3, R.id.activity_register3_summit_btn, "请选择从业状态！");
        r3.findViewById(R.id.activity_register3_job_state_btn).performClick();
        choose(dialog("从业状态"), 0);
        dialog("从事企业").dismiss(); // the company list offered, none taken
        refused(r3, R.id.activity_register3_summit_btn, "请选择企业！");

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        refused(feedback, R.id.activity_feedback_summit_btn, "请输入反馈内容");

        VerifyMobileActivity verify = Robolectric.buildActivity(VerifyMobileActivity.class).setup().get();
        refused(verify, R.id.activity_verify_modify_captcha_btn, "请输入手机号码！");
        refused(verify, R.id.activity_verify_modify_summit_btn, "请输入手机号码！");
        type(verify, R.id.activity_verify_modify_mobile_edit_tv, "13500135000");
        refused(verify, R.id.activity_verify_modify_summit_btn, "请输入验证码！");

        // Without a logged-in user, the password change is refused before its fields are checked.
        ModifyPassWordActivity loggedOut = Robolectric.buildActivity(ModifyPassWordActivity.class).setup().get();
        refused(loggedOut, R.id.activity_modify_password_summit_btn, "用户数据异常，请重新登录！");
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        // This clears the dialogs left by logging in, so refused's progress-dialog check sees only
        // this screen.
        ShadowDialog.reset();
        ModifyPassWordActivity modify = Robolectric.buildActivity(ModifyPassWordActivity.class).setup().get();
        refused(modify, R.id.activity_modify_password_summit_btn, "请输入原来的密码！");
        type(modify, R.id.activity_modify_password_old_edit, Backend.PASSWORD);
        refused(modify, R.id.activity_modify_password_summit_btn, "请输入新的密码！");
        type(modify, R.id.activity_modify_password_new_edit, "654321");
        refused(modify, R.id.activity_modify_password_summit_btn, "请确认新的密码！");
        type(modify, R.id.activity_modify_password_confirm_new_edit, "654320");
        refused(modify, R.id.activity_modify_password_summit_btn, "两次输入的密码不一致，请重新输入！");
    }

    @Test
    public void wrongPasswordOrSmsCodeIsRefusedByTheServerWithItsMessage() {
        assertFalse(logInOnce(Backend.MOBILE, "000000"));
        assertEquals("用户名或密码错误", toast());
        assertNull(user());

        // a registered mobile gets no code and no countdown
        RegisterActivity r1 = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // An already registered mobile is refused by the server.
        type(r1, R.id.activity_register_phone_num_edit, Backend.MOBILE);
        r1.findViewById(R.id.activity_register_send_captcha_btn).performClick();
        Backend.waitFor(() -> "该手机号已注册".equals(toast()));
        assertEquals("获取验证码", text(r1, R.id.activity_register_send_captcha_btn));

        // a wrong SMS code at the end of registration
        String mobile = "13600136000";
        type(r1, R.id.activity_register_phone_num_edit, mobile);
        r1.findViewById(R.id.activity_register_send_captcha_btn).performClick();
        Backend.waitFor(() -> server.smsCode(mobile) != null);
        // The first two register steps are skipped by passing their results as extras.
        Intent extras = new Intent().putExtra("mobile", mobile).putExtra("captcha", wrong(server.smsCode(mobile)))
                .putExtra("password", "abc123");
        RegisterActivity3 r3 = Robolectric.buildActivity(RegisterActivity3.class, extras).setup().get();
        type(r3, R.id.activity_register3_nick_name_edit, "赵新人");
        r3.findViewById(R.id.activity_register3_job_state_btn).performClick();
        choose(dialog("从业状态"), 0);
        choose(dialog("从事企业"), 0);
        r3.findViewById(R.id.activity_register3_summit_btn).performClick();
        Backend.waitFor(() -> "验证码错误".equals(toast()));
        assertFalse(r1.isFinishing() || r3.isFinishing());

        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        // a wrong SMS code for the mobile change
        VerifyMobileActivity verify = Robolectric.buildActivity(VerifyMobileActivity.class).setup().get();
        type(verify, R.id.activity_verify_modify_mobile_edit_tv, "13500135000");
        verify.findViewById(R.id.activity_verify_modify_captcha_btn).performClick();
        Backend.waitFor(() -> "120秒".equals(text(verify, R.id.activity_verify_modify_captcha_btn)));
        type(verify, R.id.activity_verify_modify_captcha_edit, wrong(server.smsCode("13500135000")));
        verify.findViewById(R.id.activity_verify_modify_summit_btn).performClick();
        Backend.waitFor(() -> "验证码错误".equals(toast()));
        assertFalse(verify.isFinishing());

        // a wrong old password
        ModifyPassWordActivity modify = Robolectric.buildActivity(ModifyPassWordActivity.class).setup().get();
        type(modify, R.id.activity_modify_password_old_edit, "000000");
        type(modify, R.id.activity_modify_password_new_edit, "654321");
        type(modify, R.id.activity_modify_password_confirm_new_edit, "654321");
        modify.findViewById(R.id.activity_modify_password_summit_btn).performClick();
        Backend.waitFor(() -> "原密码错误".equals(toast()));
        assertFalse(modify.isFinishing());
        assertNull(shadowOf(modify).getNextStartedActivity());
    }

    @Test
    public void rejectedTokenSendsTheUserToLogInAgain() throws Exception {
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        UserEntity stale = user();
        stale.setTokey("expired"); // the server no longer knows the token the app holds
        new UserManager(RuntimeEnvironment.getApplication()).updateUser(stale);
        UserDetailActivity detail = openProfile();

        // the icon from the camera this time: it writes into the uri the app handed over
        tapRow(detail, R.id.activity_user_detail_icon_img);
        choose(dialog("选择图片"), 0);
        Intent camera = shadowOf(detail).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        serveImage(shot, 100, 100);
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
        // The camera result leads to the crop screen; this second result is the crop's.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        Backend.waitFor(() -> "登录已失效，请重新登录".equals(toast()));

        ShadowActivity.IntentForResult relogin = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), screen(relogin.intent));
        // 5000 is the same value as MainMeFragment.REQUEST_CODE_LOGIN.
        assertEquals(5000, relogin.requestCode);
        Backend.logIn(Backend.MOBILE, Backend.PASSWORD);
        // After logging in again, the profile closes with RESULT_OK.
        shadowOf(detail).receiveResult(relogin.intent, Activity.RESULT_OK, null);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    // ---- helpers ----

    private static UserEntity user() {
        return MyApplication.getInstance().getCurrentUser();
    }

    private static SharedPreferences credentials() {
        // 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String wrong(String code) {
        // This flips the last digit between 0 and 1 and assumes a six-digit code; for example,
        // "123450" becomes "123451" and "123456" becomes "123450".
        return code.endsWith("0") ? code.substring(0, 5) + "1" : code.substring(0, 5) + "0";
    }

    /** Taps the row holding the view (the nearest clickable ancestor, as the XML onClick rows are). */
    private static void tapRow(Activity a, int id) {
        View v = a.findViewById(id);
        // This walks up to the nearest clickable ancestor; with none, the cast at the root throws.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Taps the row labelled so (rows with no view id of their own). */
    private static void tapLabel(Activity a, String label) {
        View v = findLabel(a.getWindow().getDecorView(), label);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /**
     * Depth-first search returns the first match, or null when none is found; tapLabel then fails
     * on null.
     */
    private static View findLabel(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findLabel(g.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static UserDetailActivity openProfile() {
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
        // The profile has loaded once the username row has text.
        Backend.waitFor(() -> text(detail, R.id.activity_user_detail_username_tv).length() > 0);
        return detail;
    }

    /** Taps a text field's row, types into the edit dialog and waits for the reloaded page to show it. */
    private static void editField(Activity a, int id, String value) {
        tapRow(a, id);
        typeInDialog(value);
        Backend.waitFor(() -> value.equals(text(a, id)));
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle(0) runs the tasks the click posted.
        idle(0);
    }

    private static void choose(AlertDialog dialog, int index) {
        shadowOf(dialog).clickOnItem(index);
        idle(0);
    }

    /** Waits for the dialog titled so to come up. */
    private static AlertDialog dialog(String title) {
        Backend.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Matching the title skips an earlier dialog that is still the latest one.
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a row and returns the screen it started. */
    private static Class<?> opens(Activity a, int id) {
        a.findViewById(id).performClick();
        try {
            return Class.forName(screen(a));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean pushChecked(SettingsActivity s) {
        return ((CheckButton) s.findViewById(R.id.activity_settings_message_remind_cb)).isChecked();
    }

    /** A button press the screen refuses with a toast, starting no request (no progress dialog) and no screen. */
    private static void refused(Activity a, int buttonId, String message) {
        a.findViewById(buttonId).performClick();
        idle(0);
        assertEquals(message, toast());
        // No progress dialog means no request was sent.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** One login attempt; true when it went through. */
    private static boolean logInOnce(String mobile, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.activity_login_user_edit, mobile);
        type(login, R.id.activity_login_password_edit, password);
        // The old toast is cleared; otherwise a leftover toast would end the wait before the reply
        // arrives.
        ShadowToast.reset();
        login.findViewById(R.id.activity_login_btn).performClick();
        Backend.waitFor(() -> login.isFinishing() || toast() != null);
        // This relies on nobody being logged in before the call.
        return user() != null;
    }

    /** The avatar shows a decoded picture of the cropped size (the placeholder is not one). */
    private static boolean showsPicture(ImageView v, int w, int h) {
        if (!(v.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getWidth() == w && b.getHeight() == h;
    }

    /** The picture a content uri holds, as the camera, gallery or crop screen leaves it: a JPEG. */
    private static void serveImage(Uri uri, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each call replaces what the uri returns, so a later call stands for the picture written
        // after the earlier one.
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        byte[] jpeg = out.toByteArray();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg));
    }
}
