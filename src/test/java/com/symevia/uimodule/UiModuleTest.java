package com.symevia.uimodule;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.trio.nnpredict.R;
import com.symevia.nnpredict.Dependency;
import com.symevia.nnpredict.TrioWrap.Model.NerResult;
import com.symevia.nnpredict.TrioWrap.Trio;
import com.symevia.nnpredict.model.CustomInfoItem;
import com.symevia.uimodule.view.CustomBottomSheetDialog;
import com.symevia.uimodule.view.CustomRatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiModuleTest {

    /**
     * A result like NNPredict's for 明天下午三点在公司开会: the words and a calendar card.
     */
    private static NerResult calendarResult() {
        CustomInfoItem item = new CustomInfoItem();
        item.viewId = "ui_tpl_35";
        item.type = "GENERAL";
        item.data = new CustomInfoItem.CustomItemData();
        item.data.title = new CustomInfoItem.CustomItemData.CustomItemDataTitle();
        item.data.title.content = "开会";
        item.data.subTitles = new ArrayList<>();
        item.data.subTitles.add(new CustomInfoItem.CustomItemData.CustomItemDataSubTitle());
        item.data.subTitles.get(0).content = "12月13日 15:00-16:00";
        item.data.buttons = new ArrayList<>();
        item.data.buttons.add(new CustomInfoItem.CustomItemData.CustomItemDataButton());
        item.data.buttons.get(0).content = "添加到日历";
        NerResult.NerResultItem resultItem = new NerResult.NerResultItem();
        resultItem.words = new ArrayList<>(Arrays.asList("明天", "下午", "三点", "在", "公司", "开会"));
        resultItem.customInfoItems = new ArrayList<>(Arrays.asList(item));
        NerResult result = new NerResult();
        result.resultItems = new ArrayList<>(Arrays.asList(resultItem));
        return result;
    }

    /** The texts of a view and its children, in order, each followed by "|". */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private static void assertCards(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("明天 下午 三点 在 公司 开会|", texts(adapter.getView(0, null, listView)));
        assertEquals("开会|12月13日 15:00-16:00|添加到日历|", texts(adapter.getView(1, null, listView)));
    }

    @Test
    public void showCardsOpensBottomSheetWithWordsAndCalendarCard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NerResult.NerResultItem item = calendarResult().resultItems.get(0);
        // as CardLauncher does for CardStyle.DIALOG
        new TrioUi(activity).showCards(item.words, item.customInfoItems);
        shadowOf(Looper.getMainLooper()).idle();

        CustomBottomSheetDialog dialog = (CustomBottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertCards((ListView) dialog.findViewById(R.id.card_list_view));
    }

    @Test
    public void startCardActivityListsTheSameCards() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);  // as in the manifest
        // as the SDK opens it for CardStyle.ACTIVITY: CardLauncher finds TrioUi by reflection
        Method showCards = Class.forName("com.symevia.nnpredict.TrioWrap.CardLauncher")
                .getMethod("showCards", Activity.class, NerResult.class, Trio.CardStyle.class);
        showCards.setAccessible(true);
        showCards.invoke(null, activity, calendarResult(), Trio.CardStyle.ACTIVITY);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrioCardActivity.class.getName(), intent.getComponent().getClassName());
        // the result crosses as a parcel, as between processes
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        TrioCardActivity cards = Robolectric.buildActivity(TrioCardActivity.class, intent).setup().get();
        assertCards((ListView) ((ViewGroup) cards.findViewById(android.R.id.content)).getChildAt(0));
    }

    /** Y full, H half, B empty, per star. */
    private static String stars(CustomRatingBar bar) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            int id = shadowOf(((ImageView) bar.getChildAt(i)).getDrawable()).getCreatedFromResId();
            sb.append(id == R.drawable.ic_star_yellow ? 'Y' : id == R.drawable.ic_star_half ? 'H'
                    : id == R.drawable.ic_star_border ? 'B' : '?');
        }
        return sb.toString();
    }

    @Test
    public void ratingBarShowsFullHalfAndEmptyStars() {
        CustomRatingBar bar = new CustomRatingBar(RuntimeEnvironment.getApplication());
        assertEquals("BBBBB", stars(bar));
        bar.setProgress(2.5f);
        assertEquals("YYHBB", stars(bar));
    }

    @Test
    public void ratingBarBoundaries() {
        CustomRatingBar bar = new CustomRatingBar(RuntimeEnvironment.getApplication());
        bar.setProgress(0.3f);
        assertEquals("HBBBB", stars(bar));
        bar.setProgress(3.8f);
        assertEquals("YYYYB", stars(bar));
        for (float progress : new float[]{4.8f, 5.0f}) {
            bar.setProgress(progress);
            assertEquals("YYYYY", stars(bar));
        }
        bar.setProgress(1.0f);
        bar.setProgress(5.01f);
        assertEquals("YBBBB", stars(bar));
    }

    @Test
    public void videoThumbnailClickPlaysTheVideo() {
        Dependency.getInstance().start();
        Application app = RuntimeEnvironment.getApplication();
        // Requests stay pending, so Glide never fetches the thumbnail from the video's host.
        Glide.with(app).pauseRequests();
        ViewGroup view = (ViewGroup) LayoutInflater.from(app).inflate(R.layout.ui_video_card, null);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        View thumbnail = view.findViewById(R.id.ui_video_thumbnail);
        VideoPlayerController controller = new VideoPlayerController(app);
        controller.prepareVideo(view, null);
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });

        // The video's size can't be read: the thumbnail stays, and the loading shown goes.
        clickAndIdle(thumbnail);
        View loading = view.getChildAt(1);
        assertTrue(loading instanceof ProgressBar);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, thumbnail.getVisibility());

        String url = ReflectionHelpers.getField(controller, "dataSource");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 500);
        info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        clickAndIdle(thumbnail);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // A second tap while it prepares leaves the start to onPrepared.
        clickAndIdle(thumbnail);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(View.GONE, loading.getVisibility());

        // A playback error frees the player and a tap plays a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        clickAndIdle(thumbnail);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        // Taking the card off the screen frees its player.
        ((ViewGroup) view.getParent()).removeView(view);
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    private static void clickAndIdle(View thumbnail) {
        thumbnail.performClick();
        shadowOf(Dependency.get(Dependency.backgroundLooper)).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
