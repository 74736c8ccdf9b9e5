/*
 * Plays one lesson's video full screen from an address built from the lesson passed in the intent,
 * with tap, seek-bar and swipe controls. onCreate finds the views, reads the intent extras and
 * registers the listeners. Creating the surface loads the stream into a MediaPlayer; once it is
 * prepared, a Timer posts a message each second through mHandler so the seek bar and clock update
 * on the main thread. Pausing or releasing the player records the position in seekProgress, which
 * restartVideo seeks back to after checking the network. In landscape, horizontal swipes seek and
 * vertical swipes change the music stream volume.
 */
package com.melsatec.online.ui.course;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.ui.question.AtyQuestionAsk;
import com.melsatec.online.util.FormatUtils;
import com.melsatec.online.util.NetUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 功能描述：播放视频的界面
 */
public class ShowMovieActivity extends Activity implements View.OnClickListener {

    /**
     * Message code sent by the timer task and matched in mHandler; any value works as long as both
     * sides use this field.
     */
    private final int UPDATE_PROGRESS = 17;

    private SurfaceView sf_vedio; //视频显示的view

    private SurfaceHolder holder;

    private MediaPlayer player;

    private Button btn_playOrPause; //播放或者暂停

    private LinearLayout ll_playOrPause; //包含播放或者暂停的按钮控件

    private SeekBar seek_control; //进度条控制
    private TextView tv_time_current; //当前的视频时间
    private TextView tv_time_total; //时间总长度
    private RelativeLayout rl_under; //底层的控制控件
    private RelativeLayout rl_top; //顶层的导航控件

    private RelativeLayout rl_vedio; //视频框

    /**
     * Position in milliseconds written by pauseVideo and resetVideo and read by restartVideo, so
     * playback resumes there after a pause or after the surface is rebuilt.
     */
    private int seekProgress = 0; //当前播放的位置

    /**
     * Duration in milliseconds, set only when the player is prepared; until then it stays 0, so
     * gesture seeking moves nothing.
     */
    private int seekTotalProgress = 0; //总时间长度

    private boolean pauseOrPlay = true; //暂停播放

    private RelativeLayout gesture_progress_layout; //手势滑动时的线性布局控件

    private TextView geture_tv_progress_time; //手势滑动时当前进度

    private ImageView gesture_iv_progress; //手势滑动时快进还是快退


    /**
     * Raw screen coordinates from ACTION_DOWN; during a seek swipe startX is moved to each new
     * endX, so each move applies only the distance since the previous event.
     */
    private int startX = 0; //开始的手指座标x
    private int endX = 0; //手指终点的x座标

    private int startY = 0; //手指开始移动的Y

    private int endY = 0; //手指结束时候移动的Y

    /**
     * Target seek position in milliseconds computed during a horizontal swipe, clamped at 0 but
     * not at the duration.
     */
    private int pro = 0; //计算快进的时间

    /**
     * speeding and soundChangeing lock a swipe into seek or volume mode until ACTION_UP clears
     * both.
     */
    private boolean speeding = false; //是否在处于滑动快进的状态

    private boolean soundChangeing = false; //是否正在滑动音量状态

    public Timer myTimer; //更新播放时间的定时器

    /**
     * Allocated in initData and filled on every ACTION_DOWN; ACTION_MOVE reads the size captured
     * at the start of the gesture.
     */
    private DisplayMetrics dm; //获取显示的信息类

    private LinearLayout lood; //加载的过程

    private LinearLayout ll_moreMovie; //更多视频选择

    private LinearLayout ll_rightMore; //展示更多视频

    private ListView lv_more; //更多视频的集合

    private TextView tvCourseName; //课程名字

    private AudioManager mAudioManager;

    /**
     * mStartY and currentY come from getY, relative to the touched view, while startY and endY use
     * raw screen coordinates; the volume change uses only the former pair.
     */
    private float mStartY;
    /**
     * Volume level at the start of a vertical swipe; the swipe adds its change to this value
     * rather than to the live volume.
     */
    private int startSound; //初始时候系统音量
    private float currentY;

    private RelativeLayout rl_movie_sound; //电影声音大小

    private TextView tv_movie_sound; //显示声音的大小

    private KeyguardManager mKeyguardManager;

    private Course course; //课程对象
    private Lesson lesson; //章节对象

    String urlString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.aty_showmovie);

        // Order matters: initData and initListener use views and the surface holder found in
        // initView.
        initView();
        initData();
        initListener();
    }

    public void initView() {
        sf_vedio = (SurfaceView) findViewById(R.id.sf_vedio);
        lood = (LinearLayout) findViewById(R.id.lood);
        seek_control = (SeekBar) findViewById(R.id.seek_control);
        tv_time_current = (TextView) findViewById(R.id.tv_time_current);
        tv_time_total = (TextView) findViewById(R.id.tv_time_total);
        ll_playOrPause = (LinearLayout) findViewById(R.id.ll_playOrPause);
        btn_playOrPause = (Button) findViewById(R.id.btn_playOrPause);
        rl_under = (RelativeLayout) findViewById(R.id.rl_under);
        rl_top = (RelativeLayout) findViewById(R.id.rl_top);
        rl_vedio = (RelativeLayout) findViewById(R.id.rl_vedio);
        gesture_progress_layout = (RelativeLayout) findViewById(R.id.gesture_progress_layout);
        geture_tv_progress_time = (TextView) findViewById(R.id.geture_tv_progress_time);
        gesture_iv_progress = (ImageView) findViewById(R.id.gesture_iv_progress);
        holder = sf_vedio.getHolder();
        ll_moreMovie = (LinearLayout) findViewById(R.id.ll_moreMovie);
        ll_rightMore = (LinearLayout) findViewById(R.id.ll_rightMore);
        lv_more = (ListView) findViewById(R.id.lv_more);
        tvCourseName = (TextView) findViewById(R.id.video_course_name);
        rl_movie_sound = (RelativeLayout) findViewById(R.id.rl_movie_sound);
        tv_movie_sound = (TextView) findViewById(R.id.tv_movie_sound);
    }

    public void initData() {
        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // Both extras are needed: lesson is dereferenced at once to build the address and title,
        // and both are forwarded to the question screen.
        course = getIntent().getParcelableExtra("course");
        lesson = getIntent().getParcelableExtra("lesson");

        urlString = "http://video.courses.example/mp4/" + lesson.getIdSubject() + "/" + lesson.getId() + ".mp4";

        tvCourseName.setText(lesson.getTitle());

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        float maxVolume = getMaxVolume();
        float currentVolume = getCurrentVolume();
        // Shows the start volume as a percentage; e.g. level 7 of 15 gives 7/15*100 = 46.67,
        // truncated to 46%.
        tv_movie_sound.setText(((int) ((currentVolume / maxVolume) * 100)) + "%");

        dm = new DisplayMetrics();
        //播放之前都显示加载框
        lood.setVisibility(View.VISIBLE);
    }

    public void initListener() {
        ll_playOrPause.setOnClickListener(this);
        findViewById(R.id.video_back).setOnClickListener(this);
        findViewById(R.id.video_button_ask_question).setOnClickListener(this);
        ll_rightMore.setOnClickListener(this);

        // Loading waits for the surface so setDisplay has something to draw on; destroying the
        // surface releases the player, and the next surfaceCreated loads the stream again.
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                //加载视频播放
                loadVedio(urlString);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                resetVideo();
            }
        });

        //设置进度条更新
        seek_control.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progres, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (player != null) {
                    // The bar's max is set to the duration, so its progress is already a position
                    // in milliseconds.
                    player.seekTo(seekBar.getProgress());
                }
            }
        });

        //设置触摸事件
        rl_vedio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    //点击控件时的事件
                    case MotionEvent.ACTION_DOWN:
                        startX = (int) event.getRawX();
                        startY = (int) event.getRawY();
                        //获取当前屏幕的信息
                        getWindowManager().getDefaultDisplay().getMetrics(dm);

                        //屏幕是横屏，就进行录像滑动操作,滑动声音
                        if (dm.heightPixels < dm.widthPixels && player!=null && player.isPlaying() ) {
                                mStartY = event.getY();
                            startSound = getCurrentVolume();
                        }
                        break;

                    //滑动过程中的事件
                    case MotionEvent.ACTION_MOVE:
                        endX = (int) event.getRawX();
                        endY = (int) event.getRawY();
                        //屏幕是横屏，就进行录像滑动操作
                        if (dm.heightPixels<dm.widthPixels && player != null && player.isPlaying()) {
                            //判断是否移动了
                            int distanceX = Math.abs(endX - startX);
                            int distanceY = Math.abs(endY - startY);
                            // Java reads this as (dx - dy <= 30 && !speeding) || soundChangeing. A
                            // swipe not yet seeking and not mostly horizontal stays out of seek
                            // mode, and enters volume mode only when vertical beats horizontal by
                            // over 20 pixels; e.g. dx=10, dy=40 gives -30 <= 30 and 30 > 20, so
                            // volume. With dx=60, dy=10, 50 > 30, so it seeks.
                            if (distanceX - distanceY <= 30 && !speeding || soundChangeing) {
                                if(distanceY - distanceX > 20){
                                    soundChangeing = true;
                                    currentY = event.getY();
                                    // Upward movement makes moveY positive and raises the volume;
                                    // e.g. max 15, screen height 1080 and a 540-pixel upward move
                                    // give 0.5 * 15 = 7 steps, so a start level of 5 becomes 12.
                                    float moveY = mStartY - currentY;
                                    Log.e("手指移动的距离", moveY+"");
                                    float screenHeight = getWindowManager().getDefaultDisplay().getHeight();
                                    float size = moveY / screenHeight;
                                    int changeSize = (int) (getMaxVolume() * size);
                                    float finalSize = startSound + changeSize;
                                    //动态改变音量大小
                                    updateVolume(finalSize);
                                }
                                // Leaves the switch, so a gesture below the seek threshold neither
                                // seeks nor shows the progress overlay.
                                break;
                            }
                            speeding = true;
                            soundChangeing = false;
                            // seekTotalProgress / widthPixels is integer division giving
                            // milliseconds per pixel; e.g. 600000 ms over 1920 pixels is 312, so a
                            // 50-pixel move adds 15600 ms to the current position.
                            pro = player.getCurrentPosition() + (endX - startX) * (seekTotalProgress / dm.widthPixels);
                            gesture_progress_layout.setVisibility(View.VISIBLE);
                            //如果是向右滑动就是代表快进，如果向左滑动就是代表着快退
                            if (endX - startX > 20) {
                                gesture_iv_progress.setImageResource(R.mipmap.souhu_player_forward);
                            } else if (endX - startX < -20) {
                                gesture_iv_progress.setImageResource(R.mipmap.souhu_player_backward);
                            }
                            if (pro < 0) {
                                pro = 0;
                            }

                            geture_tv_progress_time.setText(FormatUtils.converLongTimeToStr(pro) + "/" + FormatUtils.converLongTimeToStr(seekTotalProgress));
                            player.seekTo(pro);
                            startX = endX;
                        }
                        break;
                    //手指放开的事件
                    case MotionEvent.ACTION_UP:
                        // A tap or seek swipe toggles both control bars, and hiding them also
                        // hides the more-videos panel; a volume swipe leaves the controls as they
                        // are.
                        if (soundChangeing == false) {
                            if (rl_under.getVisibility() == View.VISIBLE) {
                                rl_under.setVisibility(View.GONE);
                                rl_top.setVisibility(View.GONE);
                                ll_moreMovie.setVisibility(View.GONE);
                            } else {
                                rl_under.setVisibility(View.VISIBLE);
                                rl_top.setVisibility(View.VISIBLE);
                            }
                        }
                        gesture_progress_layout.setVisibility(View.GONE);
                        rl_movie_sound.setVisibility(View.GONE);
                        soundChangeing = false;
                        speeding = false;
                        break;
                    default:
                        break;
                }
                // Consuming every event is what keeps MOVE and UP events coming to this listener
                // after DOWN.
                return true;
            }

            private void changeVolumeSize(int volumeSize) {
                int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int size = currentVolume + volumeSize;
                // 最高只能设置成hign的大小
                if (size > 14)
                    size = 14;
                // 不能低于零
                if (size < 0)
                    size = 0;
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, size,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
            }
        });
    }

    /**
     * 加载视频文件
     *
     * @param vedioUri
     */
    private void loadVedio(String vedioUri) {
        // An empty address only shows a toast; no player is created.
        if (TextUtils.isEmpty(vedioUri)) {
            Toast.makeText(this, "播放的网址不存在", Toast.LENGTH_SHORT).show();
        } else {
            try {
                if (player == null) {
                    player = new MediaPlayer();
                }
                // reset returns a reused player to the idle state that setDataSource requires, so
                // the same object can be loaded again.
                player.reset();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(this, Uri.parse(vedioUri));
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                player.setDisplay(holder);
                //异步方法加载视频
                player.prepareAsync();

                //播放器准备好的时候才进行控件设置
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (player != null) {
                            //设置进度条的总时长
                            seekTotalProgress = player.getDuration();
                            seek_control.setMax(seekTotalProgress);
                            tv_time_total.setText(FormatUtils.converLongTimeToStr(seekTotalProgress));
                            // resetVideo cancels and nulls the timer, so each new load gets a
                            // fresh Timer, since a cancelled Timer cannot take new tasks.
                            if (myTimer == null) {
                                myTimer = new Timer();
                            }
                            //定时器，用于更新当前视频的播放时间
                            myTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The timer runs on its own thread, so it only posts a message
                                    // and the views are changed in mHandler on the main thread.
                                    mHandler.sendEmptyMessage(UPDATE_PROGRESS);
                                }
                            }, 0, 1000);


                            //锁屏时不自动播放
                            if (!mKeyguardManager.inKeyguardRestrictedInputMode()) {
                                restartVideo();
                            }
                        }
                    }
                });

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        //播放完成后暂停
                        pauseVideo();
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_playOrPause:
                // A tap plays a player that is not playing, however it stopped, and pauses otherwise.
                pauseOrPlay = player != null && !player.isPlaying();
                if (pauseOrPlay) {
                    restartVideo();
                } else {
                    pauseVideo();
                }
                break;

            case R.id.video_back:
                // Finishing leads to onDestroy, which releases the player and timer.
                finish();
                break;

            case R.id.video_button_ask_question: {
                // Playback stays paused while the dialog is open; Ask opens the question screen
                // with the same course and lesson and closes this one, and Cancel resumes through
                // restartVideo.
                pauseVideo();

                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.stop_video_to_ask_question))
                        .setPositiveButton(R.string.ask_question, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(ShowMovieActivity.this, AtyQuestionAsk.class);
                                i.putExtra("course", course);
                                i.putExtra("lesson", lesson);
                                startActivity(i);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                restartVideo();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the position in seekProgress so restartVideo can resume from it.
        pauseVideo();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start the player is still null, so this only runs the network check and
        // sets the pause icon; actual playback starts from onPrepared.
        restartVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        resetVideo();
    }

    /**
     * 重置视频
     */
    private void resetVideo() {
        if (player != null) {
            // Position is read before release so a later load can seek back to it.
            seekProgress = player.getCurrentPosition();
            player.stop();
            player.release();
            // Clearing the field makes every other method's null check skip the released player
            // until loadVedio creates a new one.
            player = null;
        }

        if (myTimer != null) {
            myTimer.cancel();
            myTimer = null;
        }
    }

    /**
     * 暂停视频
     */
    private void pauseVideo() {
        if (player != null && player.isPlaying()) {
            player.pause();
            seekProgress = player.getCurrentPosition();
        }
        // The icon is set even when nothing was playing, so the button always shows the play image
        // after this call.
        btn_playOrPause.setBackgroundResource(R.mipmap.playbtn);
    }

    /**
     * 重新开始播放,在判断是否有可用的网络,如果是wifi就直接开始播放。如果是移动网络的话就给提示是否播放
     */
    private void restartVideo() {
        // 每次出去时候重新允许点击播放
        ll_playOrPause.setClickable(true);
        // Three results are handled: 0 shows a no-network toast, 1 plays at once, and 2 asks in a
        // dialog first; any other value does nothing.
        int num=NetUtils.CheckNetWork(this);
        if(num==0){
            Toast.makeText(this, "当前没有可用的网络", Toast.LENGTH_SHORT).show();
        }else if(num==1){
            if (player != null) {
                lood.setVisibility(View.GONE);
                player.start();
                // Starting then seeking resumes at seekProgress; for a first playback it is 0.
                player.seekTo(seekProgress);
            }
            btn_playOrPause.setBackgroundResource(R.mipmap.pausebtn);
         }else if(num==2){
            // The positive button only closes the dialog and leaves the video paused; the negative
            // button continues.
            new AlertDialog.Builder(this).setTitle("提示").setMessage(getString(R.string.play_video_when_under_no_wifi)).setPositiveButton("取消观看", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setNegativeButton("继续观看", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (player != null) {
                        // Here playback starts only after the seek finishes, so it begins at the
                        // saved position.
                        player.seekTo(seekProgress);
                        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mp) {
                                // The listener is removed at once so later seeks, such as from the
                                // seek bar or a swipe, do not restart playback.
                                mp.setOnSeekCompleteListener(null);
                                player.start();
                            }


                        });
                    }
                    btn_playOrPause.setBackgroundResource(R.mipmap.pausebtn);
                }
            }).show();
        }
    }

    //获取当前音量
    private int getCurrentVolume(){
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    //获取最大音量
    private int getMaxVolume(){
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private void updateVolume(float currentSize){
        // Flag 0 means no system volume panel; the activity's own overlay shows the level instead.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int) currentSize, 0);
        // e.g. 12 of 15 gives 80%; a value below 0 or above the maximum leaves the old text in
        // place.
        int mSize = (int) ((currentSize / getMaxVolume()) *100);
        rl_movie_sound.setVisibility(View.VISIBLE);
        if(mSize >= 0 && mSize <= 100){
            tv_movie_sound.setText(mSize+"%");
            Log.e("设置音量",String.valueOf(mSize));
        }

    }

    /**
     * Created during field initialisation on the main thread, so messages from the timer thread
     * are handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (player != null) {
                switch (msg.what) {
                    case UPDATE_PROGRESS:
                        // Progress and the bar's max are both in milliseconds, so the position
                        // maps straight onto the bar.
                        seek_control.setProgress(player.getCurrentPosition());
                        tv_time_current.setText(FormatUtils.converLongTimeToStr(player.getCurrentPosition()));
                        break;
                }
            }
        }
    };
}
