/*
 * Opens StickerPackActivity for a stored and installed pack of six stickers. It checks the header
 * texts, which grid cells autoplay their previews, how a tap on a recycled cell plays and stops
 * animations, and what the add button does when WhatsApp's activity can and cannot be started.
 * Private Fresco fields are read by reflection to tell which controllers autoplay.
 */
package online.elsavik;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.text.format.Formatter;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StickerPackActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads a private field by reflection; owner is null when the field is static.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String text(StickerPackActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPackWithPlayingPreviewsAndAddsItToWhatsApp() throws Exception {
        // Fresco keeps static state, so one left initialized by another test is shut down first.
        if (Fresco.hasBeenInitialized()) {
            Fresco.shutDown();
        }
        StoredPacks.store(app, "5", 6);
        StoredPacks.install(app, "5");
        Intent intent = new Intent(app, StickerPackActivity.class).putExtra("sticker_pack_id", "ws-pack-5");

        StickerPackActivity activity = Robolectric.buildActivity(StickerPackActivity.class, intent).setup().get();
        // Runs the work posted to the main looper, so the grid is laid out and its holders are
        // bound before the checks.
        shadowMainLooper().idle();

        assertEquals("Pack 5", text(activity, R.id.sticker_pack_title));
        assertEquals("Publisher 5", text(activity, R.id.sticker_pack_publisher));
        // Six stickers of 14 bytes each make 84 bytes, formatted the way the activity formats
        // them.
        assertEquals(Formatter.formatShortFileSize(activity, 6 * "sticker 0 of 5".length()), text(activity, R.id.sticker_pack_filesize));
        assertTrue(activity.getSupportActionBar().isShowing());

        BottomFadingRecyclerView grid = activity.findViewById(R.id.sticker_list);
        assertEquals(6, grid.getChildCount());
        // Fresco's static listener that starts an animation once it has loaded; a controller that
        // carries it plays by itself.
        Object autoPlay = field(AbstractDraweeControllerBuilder.class, null, "sAutoPlayAnimationsListener");
        for (int i = 0; i < 6; i++) {
            DraweeController controller = ((StickerViewHolder) grid.findViewHolderForAdapterPosition(i)).image.getController();
            assertTrue(controller.isSameImageRequest(Fresco.newDraweeControllerBuilder()
                    .setUri(StickerPackQuery.assetNoCacheUri("ws-pack-5", i + ".webp")).build()));
            // All six cells load the no-cache URI, but only positions 0 to 3 autoplay, while 4 and
            // 5 wait for a tap.
            assertEquals(i <= 3, field(AbstractDraweeController.class, controller, "mControllerListener") == autoPlay);
        }

        Animatable tapped = mock(Animatable.class);
        Animatable playing = mock(Animatable.class);
        when(playing.isRunning()).thenReturn(true);
        when(tapped.isRunning()).thenReturn(true);
        StickerViewHolder cell = (StickerViewHolder) grid.findViewHolderForAdapterPosition(4);
        // scrolled away and back: the cell showed sticker 5 before it shows 4 again
        ((StickerAdapter) grid.getAdapter()).onBindViewHolder(cell, 5);
        ((StickerAdapter) grid.getAdapter()).onBindViewHolder(cell, 4);
        // Gives cell 4 and cell 0 mock controllers, so the click can be checked on their
        // Animatables.
        for (Object[] pair : new Object[][]{{4, tapped}, {0, playing}}) {
            DraweeController controller = mock(DraweeController.class);
            when(controller.getAnimatable()).thenReturn((Animatable) pair[1]);
            ((StickerViewHolder) grid.findViewHolderForAdapterPosition((Integer) pair[0])).image.setController(controller);
        }
        // Both mocks report running, yet the tap must start cell 4's own animation, never stop it,
        // and stop the one at cell 0.
        cell.image.performClick();
        verify(tapped).start();
        verify(tapped, never()).stop();
        verify(playing).stop();

        // Robolectric does not check by default whether any activity handles an intent, so the
        // enable intent is started and recorded.
        activity.findViewById(R.id.add_button_on_list).performClick();
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", enable.intent.getAction());
        assertEquals("ws-pack-5", enable.intent.getStringExtra("sticker_pack_id"));
        assertEquals(200, enable.requestCode);

        // From here an intent that no installed activity handles fails to start, so the second tap
        // shows the add-error toast instead.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.add_button_on_list).performClick();
        assertEquals(app.getString(R.string.error_adding_sticker_pack), ShadowToast.getTextOfLatestToast());
    }
}
