/*
 * Splash screen that either sends a first-time user of this app version to the guide or, if the
 * guide has been seen, shows a server-supplied ad and prepares the channel list and login before
 * opening the main tabs. After onCreate, the steps run as a chain of messages on mHandler: check
 * channels (downloading them if the local table is empty), then check login (replaying stored
 * credentials), then prepareGoToMain. prepareGoToMain holds the screen until SPLASH_DISPLAY_LENGTH
 * has passed since mStartTime. Clicks on the skip text or the ad can cut the chain short.
 * mHasLeave and onDestroy stop a pending jump once the screen is left.
 */
package com.lanrotro.zxnews.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.Bean.ChannelEntity;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Manager.ChannelManager;
import com.lanrotro.zxnews.Manager.UserManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.BaseTools;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;
import com.igexin.sdk.PushManager;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {

    public static final String TAG = "WelcomeActivity";

    /**
     * Message ids for mHandler; each one names the next step of the start-up chain.
     */
    private static final int MSG_ID_GO_TO_MAIN = 0;
    private static final int MSG_ID_LOAD_DATA_FAIL = 1;
    private static final int MSG_ID_LOAD_CHECK_LOGIN = 2;
    private static final int MSG_ID_GO_TO_MAIN_PREPARE = 3;

    //4.2秒后就跳转到主页
    private final long SPLASH_DISPLAY_LENGTH = 4200;
    /**
     * Set at the end of initViews, before any loading starts, so the minimum display time counts
     * from when the views are ready.
     */
    private long mStartTime;
    /**
     * Channel count read from the local table before any download; loadChannels does not update
     * it, so the failure branch in mHandler sees only the count from start-up.
     */
    private long mDbChannelCount = 0;
    /**
     * Empty until an ad_type 1 reply arrives; the ad click handlers do nothing while it is empty.
     */
    private String mAdUrl = "";
    private String mAdTitle = "";
    /**
     * 1 shows the skip text in prepareGoToMain; the ad reply's ad_goto overwrites it, and any
     * other value keeps the skip text hidden.
     */
    private int mAdGoto = 1;
    /**
     * Set when the user leaves through an ad or the screen is destroyed; prepareGoToMain checks it
     * so no jump to main is scheduled afterwards.
     */
    private boolean mHasLeave = false;
    /**
     * Created only in checkHasLogin when stored credentials exist; the login success callback
     * stores the returned user through it.
     */
    private UserManager mUserManager;

    private ImageView welcomeAd;
    private TextView mGotoTv;
    private RelativeLayout mUrlPart;
    private TextView mUrlTitleTv, mUrlIntroTv;

    private ChannelManager mChannelManager;
    /**
     * Stays null on the guide path; the ad callback checks for null before displaying.
     */
    private FinalBitmap fb;

    /**
     * Created with the activity on the main thread, so every step it dispatches, including view
     * and toast work, runs on that thread.
     */
    private Handler mHandler = new Handler( ) {
        @Override
        public void handleMessage( Message msg ) {
            switch ( msg.what ) {
                case MSG_ID_GO_TO_MAIN_PREPARE:
                    prepareGoToMain( );
                    break;
                case MSG_ID_GO_TO_MAIN:
                    goToMainStraightly();
                    break;
                case MSG_ID_LOAD_DATA_FAIL:
                    // A failed or unreadable login still reaches main when channels were already
                    // stored at start-up; with an empty table the app shows a network error and
                    // closes.
                    if ( mDbChannelCount > 0 ) {
                        mHandler.sendEmptyMessage( MSG_ID_GO_TO_MAIN_PREPARE );
                    } else {
                        Toast.makeText( WelcomeActivity.this, "网络连接错误，请稍后重试！",
                                Toast.LENGTH_SHORT ).show( );
                        finish( );
                    }
                    break;
                case MSG_ID_LOAD_CHECK_LOGIN:
                    checkHasLogin( );
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // set contentview
        setContentView( R.layout.activity_welcome );

        // init MTA Config
        initMTAConfig( false );

        PushManager.getInstance( ).initialize( this.getApplicationContext( ) );

        SharedPreferences preferences = getSharedPreferences( "zxnews",
                MODE_PRIVATE );
        // A missing key counts as on, so push is enabled until the user turns it off.
        boolean isTurnOn = preferences.getBoolean( "push_service_state", true );
        if ( isTurnOn ) {
            PushManager.getInstance( ).turnOnPush( this );
        } else {
            PushManager.getInstance( ).turnOffPush( this );
        }

        // The key starts with the app_version string, so a new version string makes the guide show
        // once more.
        boolean hasShowGuide = preferences.getBoolean( getString( R.string
                .app_version ) + "has_show_guide", false );

        if ( !hasShowGuide ) {
            Intent intent = new Intent( );
            intent.setClass( this, GuideActivity.class );
            startActivity( intent );
            // Finishing here skips all loading; mChannelManager and fb stay null on this path.
            finish( );
        } else {
            // 启动进来需要填充数据咯
            // Init Channel Manager
            mChannelManager = new ChannelManager( this );
            fb = FinalBitmap.create( this );
            int screenWidth = BaseTools.getWindowsWidth( this );
            int screenHeight = BaseTools.getWindowsHeight( this );
            // Ad images are capped at 4/5 of the screen height, for example 1920 px gives 1536 px,
            // and at the full screen width.
            fb.configBitmapMaxHeight( screenHeight * 4 / 5 );
            fb.configBitmapMaxWidth( screenWidth );
            fb.configLoadingImage( R.drawable.bg_white );

            // initViews must come first: it finds the views the ad callback writes to and sets
            // mStartTime before the channel check can schedule the jump.
            initViews( );
            loadAdData( );
            checkChannels( );
        }
    }

    /**
     * Both branches turn on automatic exception capture and send stats on app launch; only the
     * debug flag differs, and onCreate passes false.
     */
    private void initMTAConfig( boolean isDebugMode ) {
        if ( isDebugMode ) {
            StatConfig.setDebugEnable( true );
            StatConfig.setStatSendStrategy( StatReportStrategy.APP_LAUNCH );
            StatConfig.setAutoExceptionCaught( true );
        } else {
            StatConfig.setDebugEnable( false );
            StatConfig.setAutoExceptionCaught( true );
            StatConfig.setStatSendStrategy( StatReportStrategy.APP_LAUNCH );
        }
    }

    @Override
    protected void onResume( ) {
        super.onResume( );
        // Resume and pause are reported in pairs so the stats library can measure time spent on
        // this screen.
        StatService.onResume( this );
    }

    @Override
    protected void onPause( ) {
        super.onPause( );
        StatService.onPause( this );
    }

    @Override
    protected void onDestroy( ) {
        super.onDestroy( );
        // 离开闪屏后不再进入主界面：去掉等待中的消息，迟到的回复也不再计时
        mHasLeave = true;
        mHandler.removeCallbacksAndMessages( null );
    }

    private void initViews( ) {
        welcomeAd = (ImageView) findViewById( R.id.welcomeAd );
        mGotoTv = (TextView) findViewById( R.id.welcome_goto );
        mUrlPart = (RelativeLayout) findViewById( R.id.welcome_url_part );
        mUrlTitleTv = (TextView) findViewById( R.id.welcome_url_title );
        mUrlIntroTv = (TextView) findViewById( R.id.welcome_url_intro );

        // The skip text opens main at once, without waiting for the display time.
        mGotoTv.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                goToMainStraightly( );
            }
        } );

        welcomeAd.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                // mAdUrl is filled only for ad_type 1, so an image-only ad cannot be clicked
                // through.
                if ( mAdUrl.length( ) > 0 ) {
                    // The pending timed jump is removed so main does not also open while the ad
                    // page is shown.
                    mHandler.removeMessages( MSG_ID_GO_TO_MAIN );
                    Intent intent = new Intent( WelcomeActivity.this, AdWebViewActivity.class );
                    intent.putExtra( "title", mAdTitle );
                    intent.putExtra( "url", mAdUrl );
                    intent.putExtra( "shouldBackToMain", true );
                    startActivity( intent );
                    // Blocks a later prepareGoToMain, for example from a login reply that is still
                    // in flight, from scheduling another jump.
                    mHasLeave = true;
                    finish( );
                }
            }
        } );

        // The link panel behaves exactly like a click on the ad image.
        mUrlPart.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                if ( mAdUrl.length( ) > 0 ) {
                    mHandler.removeMessages( MSG_ID_GO_TO_MAIN );
                    Intent intent = new Intent( WelcomeActivity.this, AdWebViewActivity.class );
                    intent.putExtra( "title", mAdTitle );
                    intent.putExtra( "url", mAdUrl );
                    intent.putExtra( "shouldBackToMain", true );
                    startActivity( intent );
                    mHasLeave = true;
                    finish( );
                }
            }
        } );

        mStartTime = System.currentTimeMillis( );
    }

    /**
     * Fetches the splash ad asynchronously; a failed request changes nothing, so the screen keeps
     * its loading image and the defaults of mAdGoto and mAdUrl.
     */
    private void loadAdData( ) {
        ZxnewsLog.d( TAG, ">>>>>> loadAdData" );
        FinalHttp fh = new FinalHttp( );
        String url = "http://api.news.example/?m=index&a=welcome&type=1";

        AjaxCallBack<Object> callBack = new AjaxCallBack<Object>( ) {
            @Override
            public void onSuccess( Object o ) {
                String content = o.toString( );
                ZxnewsLog.d( TAG, "loadAdData onSuccess content = " + content );
                try {
                    // Only the first element of the reply array is used; an empty array throws
                    // JSONException and leaves every ad field unchanged.
                    JSONArray jsonArrayTemp = new JSONArray( content );
                    JSONObject itemObj = jsonArrayTemp.getJSONObject( 0 );
                    int adType = itemObj.getInt( "ad_type" );
                    // Type 1 adds a clickable title and intro panel; other types show only the
                    // image.
                    if ( adType == 1 ) {
                        mUrlPart.setVisibility( View.VISIBLE );
                        mAdUrl = itemObj.getString( "ad_url" );
                        mAdTitle = itemObj.getString( "ad_title" );
                        mUrlTitleTv.setText( mAdTitle );
                        mUrlIntroTv.setText( itemObj.getString( "ad_intro" ) );
                    }
                    // Read for every ad type, so the server controls whether the skip text
                    // appears; a missing path key after this still leaves the new mAdGoto in
                    // place.
                    mAdGoto = itemObj.getInt( "ad_goto" );
                    String adImgUrl = itemObj.getString( "path" );

                    // A blank path leaves the loading image showing.
                    if ( adImgUrl != null && adImgUrl.trim( ).length( ) > 0 && fb != null ) {
                        fb.display( welcomeAd, adImgUrl );
                    }
                } catch ( JSONException e ) {
                    e.printStackTrace( );
                }
            }

            @Override
            public void onFailure( Throwable t, int errorNo, String strMsg ) {

            }
        };
        fh.get( url, callBack );
        ZxnewsLog.d( TAG, "<<<<<< loadAdData" );
    }

    private void checkChannels( ) {
        mDbChannelCount = mChannelManager.getChannelCountInDb( );
        if ( mDbChannelCount > 0 ) {
            // Sent as a message instead of a direct call, so the login check runs after onCreate
            // returns.
            mHandler.sendEmptyMessage( MSG_ID_LOAD_CHECK_LOGIN );
        } else {
            loadChannels( );
        }
    }

    /**
     * Downloads the channel categories, replaces the local table when the reply holds any, and
     * always continues to the login check.
     */
    private void loadChannels( ) {
        ZxnewsLog.d( TAG, ">>>>>> loadChannels" );
        FinalHttp fh = new FinalHttp( );
        String url = "http://api.news.example/?m=news&a=category";

        AjaxCallBack<Object> callBack = new AjaxCallBack<Object>( ) {
            @Override
            public void onStart( ) {
                ZxnewsLog.d( TAG, "loadChannels onStart" );
            }

            @Override
            public void onSuccess( Object o ) {
                String content = o.toString( );
                ZxnewsLog.d( TAG, "loadChannels onSuccess content = " + content );
                JSONObject jsonObjectTemp = null;
                try {
                    JSONArray jsonArrayTemps = new JSONArray( content );
                    List<ChannelEntity> channelList = new ArrayList<ChannelEntity>( );
                    for ( int i = 0; i < jsonArrayTemps.length( ); i++ ) {
                        jsonObjectTemp = jsonArrayTemps.getJSONObject( i );
                        ChannelEntity channelEntity = new ChannelEntity( );
                        channelEntity.setId( jsonObjectTemp.getInt( "class_id" ) );
                        channelEntity.setName( jsonObjectTemp.getString( "class_name" ) );
                        // The reply's order becomes the display order, starting at 0.
                        channelEntity.setOrderId( i );
                        // 前8个频道默认选中
                        if ( i > 7 ) {
                            channelEntity.setSelected( 0 );
                        } else {
                            channelEntity.setSelected( 1 );
                        }
                        channelList.add( channelEntity );
                    }

                    // An empty array keeps the existing table instead of clearing it to nothing.
                    if ( channelList.size( ) > 0 ) {
                        mChannelManager.clearChannels( );
                        mChannelManager.insertChannelListToDb( channelList );
                    }

                    // The chain continues after success, parse errors and network failure alike,
                    // so the splash never stalls on channels.
                    mHandler.sendEmptyMessage( MSG_ID_LOAD_CHECK_LOGIN );
                } catch ( JSONException e ) {
                    e.printStackTrace( );
                    mHandler.sendEmptyMessage( MSG_ID_LOAD_CHECK_LOGIN );
                }
            }

            @Override
            public void onFailure( Throwable t, int errorNo, String strMsg ) {
                ZxnewsLog.d( TAG, "loadChannels onFailure strMsg = " + strMsg );
                mHandler.sendEmptyMessage( MSG_ID_LOAD_CHECK_LOGIN );
            }
        };
        fh.get( url, callBack );
        ZxnewsLog.d( TAG, "<<<<<< loadChannels" );
    }

    // 首先判断是否已经有登陆了
    private void checkHasLogin( ) {
        // Reads the stored credentials from the user_info preferences.
        ZxnewsLog.d( TAG, "In checkHasLogin" );
        SharedPreferences sharedPreferences = getSharedPreferences( "user_info",
                MODE_PRIVATE );
        sharedPreferences.edit( );
        String userName = sharedPreferences.getString( "username", "" );
        String password = sharedPreferences.getString( "password", "" );
        ZxnewsLog.d( TAG, "In checkHasLogin userName = " + userName );
        ZxnewsLog.d( TAG, "In checkHasLogin hasPassword = " + !Global.isEmpty( password ) );
        // Both name and password must be non-empty; otherwise the user enters as a guest and the
        // chain jumps straight to prepareGoToMain.
        if ( !Global.isEmpty( userName ) && !Global.isEmpty( password ) ) {
            mUserManager = new UserManager( this );
            UserEntity user = mUserManager.find( );
            ZxnewsLog.d( TAG, "In checkHasLogin user = " + user );
            // Logs in again with the stored credentials so the local user record is refreshed from
            // the server.
            updateUserSelfInfoToDb( userName, password );
        } else {
            mHandler.sendEmptyMessage( MSG_ID_GO_TO_MAIN_PREPARE );
        }
    }

    /**
     * Posts the credentials to the login endpoint. Success saves the returned user and continues
     * to main. A non-success status opens LoginActivity. Network or parse failure goes to
     * MSG_ID_LOAD_DATA_FAIL.
     */
    public void updateUserSelfInfoToDb( String userName, String password ) {
        FinalHttp fh = new FinalHttp( );
        String url = "https://api.news.example/?m=login";
        AjaxParams params = new AjaxParams( );
        params.put( "username", userName );
        params.put( "password", password );

        AjaxCallBack<Object> callBack = new AjaxCallBack<Object>( ) {
            @Override
            public void onStart( ) {
                ZxnewsLog.d( TAG, "updateUserSelfInfoToDb onStart " );
            }

            @Override
            public void onSuccess( Object o ) {
                String content = o.toString( );
                ZxnewsLog.d( TAG, "updateUserSelfInfoToDb onSuccess content = " + content );
                try {
                    JSONObject result = new JSONObject( content );
                    String status = result.getString( "status" );
                    if ( status.equals( "success" ) ) {
                        // user_id and is_mysite arrive as strings and are parsed to ints.
                        Integer userId = Integer.parseInt( result.getString( "user_id" ) );
                        UserEntity nUser = new UserEntity( );
                        nUser.setUserId( userId );
                        nUser.setUsername( result.getString( "username" ) );
                        nUser.setTokey( result.getString( "tokey" ) );
                        nUser.setTruename( result.getString( "truename" ) );
                        nUser.setIcon( result.getString( "icon" ) );
                        nUser.setHomesite( result.getString( "homesite" ) );
                        nUser.setIsMysite( Integer.parseInt( result.getString( "is_mysite" ) ) );
                        nUser.setXingxiaourl( result.getString( "xingxiaourl" ) );
                        nUser.setZhaoshangurl( result.getString( "zhaoshangurl" ) );
                        nUser.setWmpurl( result.getString( "wmpurl" ) );
                        nUser.setProvince( result.getString( "province" ) );
                        nUser.setCity( result.getString( "city" ) );
                        nUser.setJobCorp( result.getString( "job_corp" ) );

                        // score_status must be present in a success reply; its msg is shown only
                        // when its own status is success.
                        JSONObject scoreStatusObject = result.getJSONObject( "score_status" );
                        if ( scoreStatusObject.getString( "status" ).equals( "success" ) ) {
                            Toast.makeText( WelcomeActivity.this,
                                    scoreStatusObject.getString( "msg" ),
                                    Toast.LENGTH_SHORT ).show( );
                        }
                        // The user is stored before the jump is scheduled, so main starts with the
                        // refreshed record.
                        mUserManager.add( nUser );
                        mHandler.sendEmptyMessage( MSG_ID_GO_TO_MAIN_PREPARE );
                    } else {
                        // On a rejected login the server's message is shown and LoginActivity
                        // opens with request code 5000; onActivityResult decides what follows.
                        Toast.makeText( WelcomeActivity.this, result.getString( "msg" ),
                                Toast.LENGTH_SHORT ).show( );
                        Intent intent = new Intent( );
                        intent.setClass( WelcomeActivity.this, LoginActivity.class );
                        WelcomeActivity.this.startActivityForResult( intent, 5000 );
                    }
                } catch ( JSONException e ) {
                    e.printStackTrace( );
                    // A reply that is not the expected JSON is handled like a network failure.
                    mHandler.sendEmptyMessage( MSG_ID_LOAD_DATA_FAIL );
                }
            }

            @Override
            public void onFailure( Throwable t, int errorNo, String strMsg ) {
                ZxnewsLog.d( TAG, "loginServer onSuccess strMsg = " + strMsg );
                mHandler.sendEmptyMessage( MSG_ID_LOAD_DATA_FAIL );
            }
        };
        fh.post( url, params, callBack );
    }

    /**
     * Opens main after the remaining display time, computed the same way as in prepareGoToMain,
     * but through a new Handler, so removing messages from mHandler does not cancel it.
     */
    public void goToMain( ) {
        long nowTime = System.currentTimeMillis( );
        long expandTime = ( nowTime - mStartTime );
        ZxnewsLog.d( TAG, "In goToMain expandTime = " + expandTime );
        if ( expandTime < SPLASH_DISPLAY_LENGTH ) {
            new Handler( ).postDelayed( new Runnable( ) {
                @Override
                public void run( ) {
                    Intent mainIntent = new Intent( WelcomeActivity.this,
                            MainTabActivity.class );
                    mainIntent.putExtra( "needToCheckVersion", true );
                    WelcomeActivity.this.startActivity( mainIntent );
                    WelcomeActivity.this.finish( );
                }
            }, SPLASH_DISPLAY_LENGTH - expandTime );
        } else {
            Intent mainIntent = new Intent( WelcomeActivity.this,
                    MainTabActivity.class );
            mainIntent.putExtra( "needToCheckVersion", true );
            WelcomeActivity.this.startActivity( mainIntent );
            WelcomeActivity.this.finish( );
        }
    }

    /**
     * Removes any timed jump first, so main is not started a second time when the delay later
     * expires.
     */
    public void goToMainStraightly( ) {
        mHandler.removeMessages( MSG_ID_GO_TO_MAIN );
        Intent mainIntent = new Intent( WelcomeActivity.this,
                MainTabActivity.class );
        mainIntent.putExtra( "needToCheckVersion", true );
        WelcomeActivity.this.startActivity( mainIntent );
        WelcomeActivity.this.finish( );
    }

    /**
     * Schedules the jump to main. With 1000 ms already elapsed the message is delayed by 4200 -
     * 1000 = 3200 ms; with 5000 ms elapsed it is sent at once.
     */
    public void prepareGoToMain( ) {
        if ( !mHasLeave ) {
            if ( mAdGoto == 1 ) {
                // The skip text appears only at this point, once loading has finished, so skipping
                // can't bypass the channel and login steps.
                mGotoTv.setVisibility( View.VISIBLE );
            }
            long nowTime = System.currentTimeMillis( );
            long expandTime = ( nowTime - mStartTime );
            ZxnewsLog.d( TAG, "In goToMain expandTime = " + expandTime );
            if ( expandTime < SPLASH_DISPLAY_LENGTH ) {
                mHandler.sendEmptyMessageDelayed( MSG_ID_GO_TO_MAIN,
                        SPLASH_DISPLAY_LENGTH - expandTime );
            } else {
                mHandler.sendEmptyMessage( MSG_ID_GO_TO_MAIN );
            }
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        // For request 5000, both a successful login and a return without one lead to main; other
        // request codes are ignored.
        if ( resultCode == Activity.RESULT_OK ) {
            switch ( requestCode ) {
                case 5000:
                    goToMainStraightly( );
                    break;
            }
        } else if ( requestCode == 5000 ) {
            // 登录页未登录就返回：以游客身份进入主界面
            goToMainStraightly( );
        }
    }
}
