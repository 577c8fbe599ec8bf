/*
 * Moves three announcements into the current month, logs in and waits until the screen shows three
 * cards whose images have loaded. It checks the first card's pinned title and its image colour,
 * then steps to the next month and expects the single empty-month message.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.YearMonth;

public class AnnouncementActivityTest extends AppTest {

    @Test
    public void monthShowsCardsWithServerImagesAndNextMonthIsEmpty() {
        for (int id = 1; id <= 3; id++) {
            // The zero-padded id makes days 01, 02 and 03 of the current month, so all three fall
            // in the month the screen opens on.
            server.find("announcements", "id", id).addProperty("published_at", YearMonth.now() + "-0" + id + " 08:00:00");
        }
        loginEmployee("EMP-0001");
        AnnouncementActivity screen = Robolectric.buildActivity(AnnouncementActivity.class).setup().get();
        LinearLayout cards = screen.findViewById(R.id.announcementContainer);
        waitUntil("three cards with images", () -> cards.getChildCount() == 3
                && image(cards, 0).getDrawable() != null && image(cards, 2).getDrawable() != null);

        LinearLayout pinned = (LinearLayout) cards.getChildAt(0);
        assertEquals("📌 13th month pay", ((TextView) pinned.getChildAt(0)).getText().toString());
        // Pixel (5,5) of the decoded bitmap must match the colour of the server's image for this
        // announcement.
        assertEquals(Color.parseColor("#2563EB"), ((BitmapDrawable) image(cards, 0).getDrawable()).getBitmap().getPixel(5, 5));

        screen.findViewById(R.id.btnNextMonth).performClick();
        waitUntil("the empty month", () -> cards.getChildCount() == 1
                && ((TextView) cards.getChildAt(0)).getText().toString().equals("No announcements for this month."));
    }

    /**
     * The image is taken as each card's last child.
     */
    private static ImageView image(LinearLayout cards, int index) {
        LinearLayout card = (LinearLayout) cards.getChildAt(index);
        return (ImageView) card.getChildAt(card.getChildCount() - 1);
    }
}
