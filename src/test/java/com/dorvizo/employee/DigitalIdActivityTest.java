/*
 * Tests the digital ID screen, which draws front and back cards as bitmaps from server images and
 * shows them in a ViewPager2. Each test logs in and builds the activity, then waits for a page's
 * ImageView to receive its drawable. It then scans pixels for the exact colour of each solid
 * server image to prove that image was drawn into the card.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DigitalIdActivityTest extends AppTest {

    /**
     * Glide keeps a process-wide instance. tearDown resets it so the next test does not reuse this
     * one's loaded images or requests.
     */
    @After
    public void forgetGlide() {
        Glide.tearDown();
    }

    @Test
    public void frontAndBackAreDrawnWithTheServersImages() {
        loginEmployee("EMP-0001");
        DigitalIdActivity screen = Robolectric.buildActivity(DigitalIdActivity.class).setup().get();
        ViewPager2 pager = screen.findViewById(R.id.viewPager);

        Bitmap front = page(pager, 0);
        // The front card bitmap is expected at 760 by 1200 pixels.
        assertEquals(760, front.getWidth());
        assertEquals(1200, front.getHeight());
        assertTrue("the photo", has(front, "#4A6FA5"));
        assertTrue("the logo", has(front, "#F97316"));
        assertTrue("the signature", has(front, "#7E22CE"));

        // Passing false jumps straight to the back page without animating, so its view holder gets
        // bound.
        pager.setCurrentItem(1, false);
        assertTrue("the HR signature", has(page(pager, 1), "#BE123C"));
    }

    @Test
    public void unknownSessionAsksToLogInAgain() {
        // A token the server rejects, so the screen shows the expired-session text instead of the
        // cards.
        prefs().edit().putString("token", "stale").commit();
        DigitalIdActivity screen = Robolectric.buildActivity(DigitalIdActivity.class).setup().get();
        TextView message = screen.findViewById(R.id.txtMessage);
        waitUntil("the 401 message", () -> message.getText().toString().equals("Session expired. Please login again."));
    }

    /** Whether the card shows the server's solid-colour image somewhere (exact colour). */
    private static boolean has(Bitmap card, String colour) {
        // Copies every pixel into one array row by row, with a stride equal to the width. The
        // match must be exact, so any scaling or blending that shifts the colour fails the check.
        int[] pixels = new int[card.getWidth() * card.getHeight()];
        card.getPixels(pixels, 0, card.getWidth(), 0, 0, card.getWidth(), card.getHeight());
        return java.util.Arrays.stream(pixels).anyMatch(p -> p == Color.parseColor(colour));
    }

    /** Waits until the page's card is drawn (after its images came in) and returns it. */
    private static Bitmap page(ViewPager2 pager, int position) {
        // The first child of ViewPager2 is its internal RecyclerView, which is searched by adapter
        // position to reach the page's view.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // A one-element array lets the lambda hand the found view back, because captured locals
        // must be effectively final.
        ImageView[] card = new ImageView[1];
        waitUntil("page " + position, () -> {
            RecyclerView.ViewHolder holder = pages.findViewHolderForAdapterPosition(position);
            card[0] = holder == null ? null : holder.itemView.findViewById(R.id.imgGeneratedId);
            // A null holder means the page is not bound yet, and a null drawable means the card
            // bitmap is not set yet.
            return card[0] != null && card[0].getDrawable() != null;
        });
        return ((BitmapDrawable) card[0].getDrawable()).getBitmap();
    }
}
