/*
 * Runs a pager of looping videos: instantiateItem inflates one item view per video, wires its
 * VideoView listeners, and stores the VideoView and, once prepared, the MediaPlayer in maps keyed
 * by page position. setPrimaryItem sets the shared currentItemView, position and coverLayout that
 * handleState, finishUpdate, the gesture callbacks and the click handler all read, so it must run
 * before any of them touch the current page. handleState turns a state code into visibility and
 * icon changes on the current page, while a Handler runs delayed hide messages and a
 * once-per-second progress update. screenMode chooses between the portrait and full-screen control
 * sets, and each Video bean's state flag records whether playback is wanted.
 */
package com.quaronor.rancher.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.quaronor.rancher.R;
import com.quaronor.rancher.bean.Video;
import com.quaronor.rancher.utils.AppUtils;
import com.quaronor.rancher.widget.RoundedOutlineProvider;
import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoPagerAdapter extends PagerAdapter implements View.OnClickListener {
    Context context;
    private List<Video> videos;
    /**
     * Keyed by the position passed to instantiateItem and read by the current position elsewhere;
     * a position with no created page gives null.
     */
    private Map<Integer, VideoView> videoViews = new HashMap();
    /**
     * A player appears here only after its VideoView fires onPrepared, so a lookup before that
     * returns null; the voice checkbox checks for this before changing volume.
     */
    private Map<Integer, MediaPlayer> mediaPlayers = new HashMap();

    /**
     * These codes are shared by the Handler and handleState; when compared with an Integer
     * argument, == unboxes it, so the values are compared, not the objects.
     */
    static int MSG_COVER=1;
    public static int MSG_HIDE_CONTROLS = 2;
    static int MSG_SHOW_CONTROLS=3;
    static int MSG_READY=4;
    static int MSG_PLAY=5;
    static int MSG_PAUSE=6;
    /**
     * Milliseconds before the controls auto-hide after play; full-screen single taps and
     * MSG_SHOW_CONTROLS use 3000 ms instead.
     */
    static int HIDE_DELAY_MS =5000;



    GestureDetector gestureDetector;
    /**
     * The no-argument constructor binds to the Looper of the creating thread, so the adapter must
     * be built on the UI thread. Only MSG_COVER and MSG_HIDE_CONTROLS reach handleState from here;
     * other codes sent to this handler match no branch.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (MSG_COVER == msg.what) {
                handleState(MSG_COVER);
            }

            if (MSG_HIDE_CONTROLS == msg.what) {
                handleState(MSG_HIDE_CONTROLS);
            }
        }
    };

    /*
     * 声音开关
     * */
    private static View currentItemView;
    /**
     * Picks the volume each player gets in onPrepared (1 or 0), and is kept in step by applyVoice,
     * the voice checkbox and the full-screen paths.
     */
    Boolean voiceOn = false;
    /**
     * Reposts itself before doing its work, so it repeats every 1000 ms until
     * removeCallbacks(progressRunnable) is called. Because it reads currentItemView and position
     * on each tick, it always follows whichever page is currently primary and writes its position
     * in ms to both the label and the seek bar.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 1000);
            ((TextView) currentItemView.findViewById(R.id.tv_process_current)).setText(AppUtils.Companion.formatDuration(getPlaybackPosition()));
            ((SeekBar) currentItemView.findViewById(R.id.seekBar)).setProgress(getPlaybackPosition());

        }
    };


    /**
     * Acts only in portrait mode. Starting plays the current page only when its Video state flag
     * wants playback, and clears userPaused. Stopping sets userPaused, so finishUpdate will not
     * start playback again on the next page change.
     */
    public void setCurrentPlaying(Boolean isStart) {
        if (MODE_PORTRAIT == screenMode) {
            if (isStart) {
                if (getVideoState()) {
                    userPaused = false;
                    // Pauses the views under keys 0 to mediaPlayers.size() - 1, so the number of
                    // prepared players sets how many keys are visited.
                    for (int i = 0; i < mediaPlayers.size(); i++) {
                        videoViews.get(i).pause();
                    }
                    videoViews.get(position).start();
                    handleState(MSG_PLAY);
                }
            } else {
                // Returns when the current page has no view yet, so nothing is paused and
                // userPaused is left unchanged.
                if (videoViews.get(position) == null) {
                    return;
                }
                for (int i = 0; i < mediaPlayers.size(); i++) {
                    videoViews.get(i).pause();
                }
                videoViews.get(position).pause();
                handleState(MSG_PAUSE);
                userPaused = true;

            }
        }
    }

    /*
     *
     * 设置布局显示的内容
     *
     * */
    public void handleState(Integer state) {
        // Each branch changes only the views of the current page. MSG_READY hides the loading
        // layout and shows the portrait control bar and progress row with the stop icon, and does
        // nothing in full screen.
        if (MSG_READY == state) {
            if (screenMode == MODE_PORTRAIT) {
                currentItemView.findViewById(R.id.rl_video_loading).setVisibility(View.GONE);
                currentItemView.findViewById(R.id.button_controller).setBackgroundResource(R.mipmap.video_stop);
                currentItemView.findViewById(R.id.ll_controller).setVisibility(View.VISIBLE);
                currentItemView.findViewById(R.id.ll_process).setVisibility(View.VISIBLE);
            }
        } else if (MSG_PLAY == state) {
            // MSG_PLAY starts the current VideoView and clears its background, removing any cover
            // bitmap that MSG_COVER may have painted there.
            if (videoViews.get(position) == null) {
                return;
            }

            if (screenMode == MODE_PORTRAIT) {
                currentItemView.findViewById(R.id.button_controller).setBackgroundResource(R.mipmap.video_open);
                currentItemView.findViewById(R.id.button_controller).setVisibility(View.VISIBLE);
                getVideoView(currentItemView).start();
                videoViews.get(position).setBackground(null);
                handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, HIDE_DELAY_MS);
            } else {
                currentItemView.findViewById(R.id.button_ftoggle).setBackgroundResource(R.mipmap.video_open);
                currentItemView.findViewById(R.id.button_ftoggle).setVisibility(View.VISIBLE);
                setControlsVisible(true);
                getVideoView(currentItemView).start();
                videoViews.get(position).setBackground(null);

            }
            // Runs in both modes, so the controls hide HIDE_DELAY_MS (5000 ms) after play starts;
            // in portrait this message is queued alongside the one above.
            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, HIDE_DELAY_MS);
        } else if (MSG_PAUSE == state) {
            if (screenMode == MODE_PORTRAIT) {
                // Dropping the pending hide keeps the paused controls on screen until the user
                // acts.
                handler.removeMessages(MSG_HIDE_CONTROLS); // 移除悬浮窗的隐藏
                currentItemView.findViewById(R.id.button_controller).setBackgroundResource(R.mipmap.video_stop);
                currentItemView.findViewById(R.id.button_controller).setVisibility(View.VISIBLE);
                currentItemView.findViewById(R.id.ll_controller).setVisibility(View.VISIBLE);
                currentItemView.findViewById(R.id.ll_process).setVisibility(View.VISIBLE);
            } else {
                currentItemView.findViewById(R.id.button_ftoggle).setBackgroundResource(R.mipmap.video_stop);
                currentItemView.findViewById(R.id.button_ftoggle).setVisibility(View.VISIBLE);
                setControlsVisible(true);

            }
            // The pause comes after the icon changes in both modes.
            getVideoView(currentItemView).pause();

        } else if (MSG_HIDE_CONTROLS == state) {
            // When the video is not playing, only the play button is hidden and the progress row
            // stays visible.
            if (!videoViews.get(position).isPlaying()) {
                currentItemView.findViewById(R.id.button_controller).setVisibility(View.GONE);
                videoViews.get(position).pause();
                return;
            }
            currentItemView.findViewById(R.id.button_controller).setVisibility(View.GONE);
            currentItemView.findViewById(R.id.ll_process).setVisibility(View.GONE);
            setControlsVisible(false);
            currentItemView.findViewById(R.id.button_ftoggle).setVisibility(View.GONE);
        } else if (MSG_SHOW_CONTROLS == state) {
            // MSG_SHOW_CONTROLS shows the button and progress row and queues a hide after 3000 ms
            // rather than HIDE_DELAY_MS.
            currentItemView.findViewById(R.id.button_controller).setVisibility(View.VISIBLE);
            currentItemView.findViewById(R.id.ll_process).setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 3000);

        } else if (MSG_COVER == state) {
            // MSG_COVER paints coverBitmap, which starts as null, as the VideoView background and
            // then hides the loading layout.
            if (currentItemView.findViewById(R.id.videoView) != null) {
                currentItemView.findViewById(R.id.videoView).setBackground(new BitmapDrawable(coverBitmap));
            }
            coverLayout.setVisibility(View.GONE);
        }
    }

    Bitmap coverBitmap = null;


    /**
     * The rl_video_loading layout of the primary page, set in setPrimaryItem; the buffering
     * callbacks of every page show and hide this one layout.
     */
    RelativeLayout coverLayout;
    /**
     * The index of the primary page, set in setPrimaryItem; it is distinct from the position
     * parameters of the pager callbacks.
     */
    int position;
    /**
     * Each mode test compares with the int screenMode, so it unboxes and compares values.
     */
    Integer MODE_PORTRAIT = 1, MODE_FULL_SCREEN = 2;

    int screenMode = MODE_PORTRAIT;

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Each page object is the item view that instantiateItem returns.
        return view == o;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    /**
     * Set by setCurrentPlaying; while true, finishUpdate skips all autoplay.
     */
    Boolean userPaused = false;

    public VideoPagerAdapter(Context context, List<Video> videos) {
        this.context = context;
        this.videos = videos;
    }

    /**
     * Called by the pager after each round of page changes. It autoplays only when the primary
     * page is at least partly on screen and the user has not paused through
     * setCurrentPlaying(false).
     */
    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        Rect r = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is visible on screen.
        Boolean isCover = currentItemView.getGlobalVisibleRect(r);
        Log.i("tag55", "isCover  " + isCover + "    ");
        if (isCover && !userPaused) {
            // With exactly two views created, it plays page 0 and pauses page 1.
            if (videoViews.size() == 2) {
                coverLayout.setVisibility(View.GONE);
                videoViews.get(0).start();
                handler.sendEmptyMessage(MSG_PLAY);
                videoViews.get(1).pause();
            } else {
                // Otherwise it pauses the views keyed by size - 1, size - 2 and size - 3; with
                // keys 0 to 4 (size 5), that is keys 4, 3 and 2.
                if (videoViews.size() >= 1) {
                    videoViews.get(videoViews.size() - 1).pause();
                }
                if (videoViews.size() >= 2) {
                    videoViews.get(videoViews.size() - 2).pause();
                }
                if (videoViews.size() >= 3) {
                    videoViews.get(videoViews.size() - 3).pause();
                }
                coverLayout.setVisibility(View.GONE);
            }
            // If the current page is still not playing, it starts the page when its state flag
            // wants playback, applies voiceOn to its player, and then pauses the pages on each
            // side.
            if (!getVideoView(currentItemView).isPlaying()) {
                coverLayout.setVisibility(View.GONE);
                if (getVideoState()) {
                    getVideoView(currentItemView).start();
                    applyVoice(voiceOn, mediaPlayers.get(position));
                }
                // At position 0 there is no left neighbour, so only position + 1 is paused. Each
                // missing neighbour ends the method early.
                if (position >= 1) {
                    if (videoViews.get(position + 1) != null) {
                        videoViews.get(position + 1).pause();
                    }
                    if (videoViews.get(position - 1) == null) {
                        return;
                    }
                    videoViews.get(position - 1).pause();
                } else {
                    if (videoViews.get(position + 1) == null) {
                        return;
                    }
                    videoViews.get(position + 1).pause();
                }

            }
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated without a parent; it is attached to the container only after all listeners are
        // set.
        final View itemView = View.inflate(context, R.layout.item_video, null);
        //加载中动画
        Glide.with(context).load(R.mipmap.video_loading).into((ImageView) itemView.findViewById(R.id.iv_video_loading));
        final VideoView videoView = itemView.findViewById(R.id.videoView);
        itemView.findViewById(R.id.rl_video_loading).setBackgroundColor(context.getResources().getColor(R.color.bgGrey));
        videoView.setVideoPath(videos.get(position).getPath());
        // Together with the key listener that always returns true, this keeps key events from
        // reaching the video.
        videoView.setFocusable(false);
        videoView.setKeepScreenOn(true);
        //设置圆角
        videoView.setOutlineProvider(new RoundedOutlineProvider(8.0F));
        //开启圆角切割
        videoView.setClipToOutline(true);
        //播放视频出现异常，显示加载动画
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                itemView.findViewById(R.id.rl_video_loading).setVisibility(View.VISIBLE);
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });
        videoView.setTag(videos.get(position).getPath());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The volume is fixed when the player prepares, from voiceOn at that moment; the
                // long literal 1l widens to 1.0f.
                float flag = voiceOn ? 1l : 0;
                mediaPlayer.setVolume(flag, flag);
                // This listener replaces the one above, so it turns looping on as well.
                mediaPlayer.setLooping(true);
                // Here position is this method's parameter, not the field, so each player is
                // stored under its own page's key.
                mediaPlayers.put(position, mediaPlayer);
            }
        });
        itemView.findViewById(R.id.button_controller).setBackgroundResource(R.mipmap.video_open);
        itemView.findViewById(R.id.button_ftoggle).setBackgroundResource(R.mipmap.video_open);
        videoView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                return true;
            }
        });
        // Buffering shows coverLayout, which belongs to the primary page, not always to this item,
        // and clears the backgrounds. Buffering end hides it and restores the grey background.
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                    itemView.findViewById(R.id.rl_video_loading).setBackgroundColor(0);
                    videoView.setBackgroundColor(0);
                    coverLayout.setVisibility(View.VISIBLE);
                }
                if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                    coverLayout.setVisibility(View.GONE);
                    itemView.findViewById(R.id.rl_video_loading).setBackgroundColor(context.getResources().getColor(R.color.bgGrey));
                }
                return true;
            }
        });

        // One GestureDetector is created on the first touch and then shared by every page; its
        // callbacks act on currentItemView and the position field, not on the page that was
        // touched.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDown(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            super.onLongPress(e);
                        }

                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                            return super.onScroll(e1, e2, vx, vy);
                        }
                    });
                    gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                            // A single tap shows the controls for the current mode, and queues
                            // their hide only if the state flag wants playback, so paused controls
                            // stay visible.
                            Log.i("TAG55", "单击");
                            if (screenMode == MODE_PORTRAIT) {
                                currentItemView.findViewById(R.id.button_controller).setVisibility(View.VISIBLE);
                                currentItemView.findViewById(R.id.ll_process).setVisibility(View.VISIBLE);
                                if (getVideoState()) {
                                    handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, HIDE_DELAY_MS); // 悬浮窗闪现后隐藏
                                }
                            }
                            if (screenMode == MODE_FULL_SCREEN) {
                                setControlsVisible(true);
                                if (getVideoState()) {
                                    handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 3000); // 全屏模式悬浮窗闪现后隐藏
                                }
                            }
                            return true;
                        }

                        @Override
                        public boolean onDoubleTap(MotionEvent motionEvent) {
                            // A double tap in portrait toggles playback based on what the view
                            // reports. It also updates the state flag and starts or stops the
                            // progress ticks, whose first run comes 500 ms later.
                            if (screenMode == MODE_PORTRAIT) {
                                Log.i("TAG55", "PORT_SCREEN 双击1");
                                if (getVideoView(currentItemView).isPlaying()) {
                                    videos.get(VideoPagerAdapter.this.position).setState(false);
                                    getVideoView(currentItemView).pause();
                                    handleState(MSG_PAUSE);
                                    handler.removeCallbacks(progressRunnable);
                                } else {
                                    getVideoView(currentItemView).start();
                                    videos.get(VideoPagerAdapter.this.position).setState(true);
                                    handleState(MSG_PLAY);
                                    handler.postDelayed(progressRunnable, 500);
                                }
                            }
                            if (screenMode == MODE_FULL_SCREEN) {
                                // In full screen the current state is read through the videoViews
                                // map, and the controls are shown while paused and hidden while
                                // playing.
                                if (isCurrentPlaying()) {
                                    getVideoView(currentItemView).pause();
                                    videos.get(VideoPagerAdapter.this.position).setState(false);
                                    currentItemView.findViewById(R.id.button_ftoggle).setBackgroundResource(R.mipmap.video_stop);
                                    currentItemView.findViewById(R.id.button_ftoggle).setVisibility(View.VISIBLE);
                                    setControlsVisible(true);
                                    handler.removeCallbacks(progressRunnable);
                                } else {
                                    getVideoView(currentItemView).start();
                                    videos.get(VideoPagerAdapter.this.position).setState(true);
                                    currentItemView.findViewById(R.id.button_ftoggle).setBackgroundResource(R.mipmap.video_open);
                                    setControlsVisible(false);
                                    handler.postDelayed(progressRunnable, 500);
                                }
                            }

                            return true;
                        }

                        @Override
                        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                            return false;
                        }
                    });
                }
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
        // The box starts checked with the no-voice icon; the listener below changes the icon only
        // when a prepared player exists.
        final CheckBox box = itemView.findViewById(R.id.cb_video_voice);
        box.setBackgroundResource(R.mipmap.video_no_voice);
        box.setChecked(true);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Any toggle marks the video as wanted-playing, even when the player check below
                // returns early.
                videos.get(VideoPagerAdapter.this.position).setState(true);
                if (isChecked) {
                    // With no prepared player, it returns before the icon, the volume or voiceOn
                    // change.
                    if (mediaPlayers.get(VideoPagerAdapter.this.position) == null) return;
                    box.setBackgroundResource(R.mipmap.video_voice);
                    mediaPlayers.get(VideoPagerAdapter.this.position).setVolume(1l, 1l);
                    handleState(MSG_PLAY);
                    voiceOn = true;
                } else {
                    if (mediaPlayers.get(VideoPagerAdapter.this.position) == null) return;
                    box.setBackgroundResource(R.mipmap.video_no_voice);
                    mediaPlayers.get(VideoPagerAdapter.this.position).setVolume(0, 0);
                    handleState(MSG_PLAY);
                    voiceOn = false;
                }
            }
        });
        itemView.findViewById(R.id.iv_video_screen).setOnClickListener(this);
        itemView.findViewById(R.id.button_ftoggle).setOnClickListener(this);
        // The view is registered under the parameter position so that callbacks and lookups by
        // position can find it.
        videoViews.put(position, videoView);
        itemView.findViewById(R.id.button_play_exit).setOnClickListener(this);
        itemView.findViewById(R.id.textView_close).setOnClickListener(this);
        itemView.findViewById(R.id.button_controller).setOnClickListener(this);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only the view is detached; the entries in videoViews and mediaPlayers are kept.
        container.removeView((View) object);
    }


    /**
     * This toggles the full-screen control set. Showing it also hides the portrait ll_controller
     * bar; hiding it does not bring that bar back, which exitFullScreen does.
     */
    public void setControlsVisible(Boolean visible) {
        if (visible) {
            currentItemView.findViewById(R.id.button_play_exit).setVisibility(View.VISIBLE);
            currentItemView.findViewById(R.id.button_ftoggle).setVisibility(View.VISIBLE);
            currentItemView.findViewById(R.id.ll_controller).setVisibility(View.GONE);
            currentItemView.findViewById(R.id.tv_process_current).setVisibility(View.VISIBLE);
            currentItemView.findViewById(R.id.tv_process_totol).setVisibility(View.VISIBLE);
            currentItemView.findViewById(R.id.seekBar).setVisibility(View.VISIBLE);
            currentItemView.findViewById(R.id.textView_close).setVisibility(View.VISIBLE);
        } else {
            currentItemView.findViewById(R.id.button_play_exit).setVisibility(View.GONE);
            currentItemView.findViewById(R.id.button_ftoggle).setVisibility(View.GONE);
            currentItemView.findViewById(R.id.tv_process_current).setVisibility(View.GONE);
            currentItemView.findViewById(R.id.seekBar).setVisibility(View.GONE);
            currentItemView.findViewById(R.id.tv_process_totol).setVisibility(View.GONE);
            currentItemView.findViewById(R.id.textView_close).setVisibility(View.GONE);
        }
    }

    /**
     * start() is called on the player in both branches, so this resumes playback as well as
     * setting sound. The off branch leaves the volume as it is. MediaPlayer.start throws
     * IllegalStateException in invalid states, which the catch logs.
     */
    private void applyVoice(Boolean on, MediaPlayer mediaPlayer) {
        if (on) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.start();
                    mediaPlayer.setVolume(1, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // When the checked state changes, setChecked runs the checkbox listener, which sets
            // the volume of the primary page's player and calls handleState(MSG_PLAY).
            currentItemView.findViewById(R.id.cb_video_voice).setBackgroundResource(R.mipmap.video_voice);
            ((CheckBox) currentItemView.findViewById(R.id.cb_video_voice)).setChecked(true);
            voiceOn = true;

        } else {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            currentItemView.findViewById(R.id.cb_video_voice).setBackgroundResource(R.mipmap.video_no_voice);
            ((CheckBox) currentItemView.findViewById(R.id.cb_video_voice)).setChecked(false);
            voiceOn = false;
        }

    }

    /**
     * The pager calls this each time it settles the current page, often with the same page.
     * currentItemView is static, so every adapter instance shares it.
     */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        currentItemView = (View) object;
        this.position = position;
        coverLayout = currentItemView.findViewById(R.id.rl_video_loading);
    }

    public VideoView getVideoView(View view) {
        return view.findViewById(R.id.videoView);
    }

    /**
     * Returns false when the current page has no view yet.
     */
    public Boolean isCurrentPlaying() {
        if ( videoViews.get(position) != null)
        return  videoViews.get(position).isPlaying() ;
        return false;
    }

    /**
     * Reads the bean's flag, which taps, clicks and the voice box set to say whether playback is
     * wanted, whatever the player is doing.
     */
    public Boolean getVideoState() {
        return videos.get(position).getState();
    }

    /**
     * Returns milliseconds from the start, which is the unit the seek bar max and formatDuration
     * use.
     */
    public Integer getPlaybackPosition() {
        return videoViews.get(position).getCurrentPosition();
    }


    //全屏播放
    public void enterFullScreen() {
        // Entering full screen forces sound on, and applyVoice also starts the player.
        screenMode = MODE_FULL_SCREEN;
        //视频静音开关
        voiceOn = true;
        applyVoice(true, mediaPlayers.get(position));
        //隐藏竖屏控制栏
        currentItemView.findViewById(R.id.ll_controller).setVisibility(View.GONE);
        // The cast requires the adapter's Context to be an Activity.
        AppUtils.Companion.setFullScreen((Activity) context, false);
        ((TextView) currentItemView.findViewById(R.id.tv_process_current)).setText(AppUtils.Companion.formatDuration(videoViews.get(position).getCurrentPosition()));
        ((TextView) currentItemView.findViewById(R.id.tv_process_totol)).setText(AppUtils.Companion.formatDuration(videoViews.get(position).getDuration()));
        SeekBar seekbar = currentItemView.findViewById(R.id.seekBar);
        // The seek bar max is the duration in ms, so progress is a position in ms; with a 90000 ms
        // video, dropping the thumb at 45000 seeks to the midpoint.
        seekbar.setMax(videoViews.get(position).getDuration());
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the progress ticks and the hide timer during a drag, so neither overwrites
                // the thumb or hides the bar under the finger.
                handler.removeCallbacks(progressRunnable);
                handler.removeMessages(MSG_HIDE_CONTROLS);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((SeekBar) currentItemView.findViewById(R.id.seekBar)).setProgress(seekBar.getProgress());
                videoViews.get(position).seekTo(seekBar.getProgress());
                handler.removeCallbacks(progressRunnable);
                // After the seek, ticks restart 500 ms later, and removing them first keeps a
                // single chain running.
                handler.sendEmptyMessage(MSG_PLAY);
                handler.postDelayed(progressRunnable, 500);
            }
        });

        // Removing before posting keeps a single progress chain running even if full screen is
        // entered more than once.
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, 1000);
        currentItemView.findViewById(R.id.button_ftoggle).setBackgroundResource(R.mipmap.video_open);
        // If the state flag says paused, the paused full-screen controls are shown.
        if (!videos.get(position).getState())
            handleState(MSG_PAUSE);
    }

    public void exitFullScreen() {
        // Progress ticks stop before the mode returns to portrait, and the portrait bar is shown
        // again.
        handler.removeCallbacks(progressRunnable);
        AppUtils.Companion.setFullScreen((Activity) context, true);
        screenMode = MODE_PORTRAIT;
        setControlsVisible(false);
        currentItemView.findViewById(R.id.ll_controller).setVisibility(View.VISIBLE);
    }

    public void stopProgressUpdates() {
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onClick(View view) {

        // Both exit controls post the string "port_screen" on the default EventBus for its
        // subscribers.
        if (view.getId() == R.id.button_play_exit || view.getId() == R.id.textView_close) {
            handleState(MSG_HIDE_CONTROLS);
            exitFullScreen();
            org.greenrobot.eventbus.EventBus.getDefault().post("port_screen");
        }
        if (view.getId() == R.id.button_ftoggle || view.getId() == R.id.button_controller) {
            // The play/pause buttons toggle based on what the current view reports.
            if (isCurrentPlaying()) {
                getVideoView(currentItemView).pause();
                videos.get(VideoPagerAdapter.this.position).setState(false);
                handleState(MSG_PAUSE);
                handler.removeCallbacks(progressRunnable);
            } else {
                videos.get(VideoPagerAdapter.this.position).setState(true);
                // This branch does not call start() itself; handleState(MSG_PLAY) starts the view.
                handleState(MSG_PLAY);
                handler.postDelayed(progressRunnable, 500);
            }

        }
        // The full-screen button hides the portrait controls, marks the video as playing, switches
        // mode, then posts "full_screen".
        if (view.getId() == R.id.iv_video_screen) {
            voiceOn = true;
            handleState(MSG_HIDE_CONTROLS);
            videos.get(VideoPagerAdapter.this.position).setState(true);
            enterFullScreen();
            org.greenrobot.eventbus.EventBus.getDefault().post("full_screen");
        }
    }


}
