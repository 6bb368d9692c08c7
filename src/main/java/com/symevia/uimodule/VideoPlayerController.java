/*
 * Plays one video inline inside a card view by swapping a thumbnail for a SurfaceView.
 * prepareVideo binds the views and must run first. A thumbnail tap posts measureRunnable to a
 * background looper, which shows the loading stub on the main thread, fits the video's size to the
 * container, and posts prepareRunnable back to the main thread. prepareRunnable adds a centered
 * surface once, then creates and asynchronously prepares a MediaPlayer whose MediaController
 * callbacks start playback, return to the thumbnail, or free the player on error. applyState holds
 * every visibility change, and releasePlayer clears mPlayer and mPrepared together.
 */
package com.symevia.uimodule;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.example.trio.nnpredict.R;
import com.symevia.nnpredict.Dependency;
import com.symevia.nnpredict.model.CustomInfoItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VideoPlayerController {
    private static final String TAG = "VideoPlayerController";

    /**
     * Values for applyState, each naming a set of visibilities for the surface, the thumbnail and
     * the loading stub.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_PLAY = 2;
    private static final int STATE_PAUSE = 3;
    private static final int STATE_ERROR = 4;

    private ViewGroup mSurfaceContainer;
    private SurfaceView mSurface;
    private MediaPlayer mPlayer;
    /**
     * True only from onPrepared until releasePlayer; it lets prepareRunnable tell a ready player
     * from one that is still preparing.
     */
    private boolean mPrepared;
    /**
     * Runs measureRunnable off the main thread because reading the video's metadata blocks. The
     * looper is fetched when the controller is built, so Dependency must be ready by then.
     */
    private Handler mBgHandler = new Handler(Dependency.get(Dependency.backgroundLooper));
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Runnable prepareRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSurface == null) {
                // The surface is created once, sized by the first measurement, and reused by every
                // later player. Index 0 puts it beneath the thumbnail and loading stub in drawing
                // order, and it stays hidden until STATE_PLAY.
                mSurface = createSurface(mVideoSize[0], mVideoSize[1]);
                mSurface.setVisibility(View.GONE);
                mSurfaceContainer.addView(mSurface, 0);
                mSurface.getHolder().addCallback(mSurfaceCallback);
            }
            // The first tap creates the player and prepares it asynchronously, and onPrepared
            // starts it. Later taps reuse the prepared player and start it directly; a tap while it
            // prepares leaves it to onPrepared.
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                try {
                    mPlayer.setDataSource(dataSource);
                    MediaController controller = new MediaController();
                    mPlayer.setOnCompletionListener(controller);
                    mPlayer.setOnErrorListener(controller);
                    mPlayer.setOnInfoListener(controller);
                    mPlayer.setOnPreparedListener(controller);
                    mPlayer.setOnSeekCompleteListener(controller);
                    mPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A source that cannot be set frees the player, so the next tap builds a new
                    // one.
                    releasePlayer();
                    applyState(STATE_ERROR);
                }
            } else if (mPrepared) {
                applyState(STATE_PLAY);
                mPlayer.start();
            }
        }
    };


    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "surfaceCreated: ");
            // Runs each time a surface is created and hands it to the current player, so a player
            // must already exist by then.
            mPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG, "surfaceChanged: ");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "surfaceDestroyed: ");
        }
    };

    /**
     * The single source used for the thumbnail, the size measurement and playback, and the key
     * into mMeasuredSource; the CustomInfoItem passed to prepareVideo does not change it.
     */
    private String dataSource = "http://mvvideo11.meitudata.com/5b795e554c8fb8431_H264_4_3610f90d807f1e.mp4?k=cb4b5e3ad4d6daa2c15704771652bc72&t=5bc33753";
    private Context mContext;
    private View mView;
    private ViewStub mLoadingStub;
    private ImageView mImageView;
    /**
     * Width and height in pixels, fitted to the container; written on the background thread and
     * read by prepareRunnable after measureRunnable posts it.
     */
    private int[] mVideoSize;

    public VideoPlayerController(Context context) {
        mContext = context;
    }

    public void prepareVideo(final View view, CustomInfoItem customInfoItem) {
        mView = view;
        mImageView = mView.findViewById(R.id.ui_video_thumbnail);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap goes through measuring again, but repeat taps on the same source hit
                // the cache and skip the network read.
                mBgHandler.post(measureRunnable);
            }
        });
        mLoadingStub = mView.findViewById(R.id.ui_video_loading_stub);
        mSurfaceContainer = mView.findViewById(R.id.ui_surface_contrainer);

        Glide.with(mContext).load(dataSource).into(mImageView);
        // When the card leaves the screen its player is freed; a later tap prepares a new one.
        mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // A player exists only after prepareRunnable has added mSurface, so STATE_IDLE
                // finds a surface to hide.
                if (mPlayer != null) {
                    releasePlayer();
                    applyState(STATE_IDLE);
                }
            }
        });
    }

    /**
     * Frees the player; the next tap creates and prepares a new one.
     */
    private void releasePlayer() {
        mPlayer.release();
        mPlayer = null;
        mPrepared = false;
    }

    private Runnable measureRunnable = new Runnable() {
        @Override
        public void run() {
            // View changes must happen on the main thread, so the loading state is posted there
            // before the blocking measurement starts.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    applyState(STATE_LOADING);
                }
            });
            mVideoSize = measureVideoSize(dataSource, mSurfaceContainer);
            if (mVideoSize != null) {
                // The result reaches prepareRunnable through mVideoSize; null means no size could
                // be read, and it ends in the error state.
                mMainHandler.post(prepareRunnable);
            } else {
                Log.e(TAG, "measure video size error");
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyState(STATE_ERROR);
                    }
                });
            }
        }
    };

    /**
     * Fitted sizes per source, used only from measureRunnable on the background thread. The map is
     * cleared whole when a new entry arrives while it holds more than 30, so it never exceeds 31
     * entries. A cached size keeps the container size measured when it was stored.
     */
    private Map<String, int[]> mMeasuredSource = new HashMap<>();

    /**
     * Scales the video to fit inside the container while keeping its aspect ratio. A 1920x1080
     * video (ratio 1.778) in a 1000x800 container (1.25) is the wider of the two, so it gets width
     * 1000 and height (int)(1000 / 1.778) = 562. A 720x1280 video (0.5625) in the same container
     * gets height 800 and width 450.
     */
    private int[] measureVideoSize(String dataSource, ViewGroup container) {
        int[] videoSize = null;
        if (mMeasuredSource.containsKey(dataSource)) {
            videoSize = mMeasuredSource.get(dataSource);
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // -1 marks a failed read. A missing key makes extractMetadata return null and parseInt
            // throw, which leaves the sentinel in place, so the method returns null and caches
            // nothing.
            int videoWidth = -1, videoHeight = -1;
            try {
                retriever.setDataSource(dataSource, new HashMap<String, String>());
                videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (videoWidth != -1 && videoHeight != -1) {
                // A container with zero height gives an infinite ratio, or NaN when the width is
                // also zero. The comparison is then false, so the else branch yields a 0x0 size.
                int containerWidth = container.getMeasuredWidth();
                int containerHeight = container.getMeasuredHeight();
                float widthHeightRatio = (float) videoWidth / videoHeight;
                float containerWidthHeightRatio = (float) containerWidth / containerHeight;
                videoSize = new int[2];
                if (widthHeightRatio > containerWidthHeightRatio) {
                    videoSize[0] = containerWidth;
                    videoSize[1] = (int) (containerWidth / widthHeightRatio);
                } else {
                    videoSize[1] = containerHeight;
                    videoSize[0] = (int) (containerHeight * widthHeightRatio);
                }
                if (mMeasuredSource.size() > 30) {
                    mMeasuredSource.clear();
                }
                mMeasuredSource.put(dataSource, videoSize);
            }
        }
        return videoSize;
    }

    private SurfaceView createSurface(int width, int height) {
        SurfaceView surfaceView = new SurfaceView(mContext);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(layoutParams);
        return surfaceView;
    }

    private class MediaController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.i(TAG, "onCompletion: ");
            // The player stays prepared after completion, so the next tap restarts it through
            // start() in prepareRunnable without preparing again.
            applyState(STATE_IDLE);
        }

        /**
         * The failed player is released, which also drops its onCompletion, and the thumbnail is
         * shown again; a later tap prepares a new player.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.i(TAG, "onError: ");
            releasePlayer();
            applyState(STATE_ERROR);
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Log.i(TAG, "onInfo: ");
            return false;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.i(TAG, "onPrepared: ");
            mPrepared = true;
            applyState(STATE_PLAY);
            mPlayer.start();
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            Log.i(TAG, "onSeekComplete: ");
        }
    }

    /**
     * PLAY and ERROR hide the loading stub. LOADING and ERROR null-check mSurface because they can
     * run before the first surface exists.
     */
    private void applyState(int state) {
        switch (state) {
            // IDLE and PAUSE leave the loading stub as it is, and IDLE, PLAY and PAUSE expect
            // mSurface to exist.
            case STATE_IDLE:
                mSurface.setVisibility(View.GONE);
                mImageView.setVisibility(View.VISIBLE);
                break;
            case STATE_LOADING:
                if (mSurface != null) {
                    mSurface.setVisibility(View.GONE);
                }
                mImageView.setVisibility(View.VISIBLE);
                mLoadingStub.setVisibility(View.VISIBLE);
                break;
            case STATE_PLAY:
                mSurface.setVisibility(View.VISIBLE);
                mImageView.setVisibility(View.GONE);
                mLoadingStub.setVisibility(View.GONE);
                break;
            case STATE_PAUSE:
                mSurface.setVisibility(View.VISIBLE);
                mImageView.setVisibility(View.GONE);
                break;
            case STATE_ERROR:
                if (mSurface != null) {
                    mSurface.setVisibility(View.GONE);
                }
                mImageView.setVisibility(View.VISIBLE);
                mLoadingStub.setVisibility(View.GONE);
                break;
        }
    }
}
