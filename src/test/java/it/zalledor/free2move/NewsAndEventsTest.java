/*
 * Checks the events and news lists from Home with CityDataTest's rows and tapRow, then follows
 * what a tap opens: an event's detail dialog, or a news article shown in a pager. A third test
 * switches the news source through the action bar's navigation and expects the rows to be replaced
 * by that source's items.
 */
package it.zalledor.free2move;

import static it.zalledor.free2move.CityDataTest.rows;
import static it.zalledor.free2move.CityDataTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import it.zalledor.free2move.news.ArticleActivity;
import it.zalledor.free2move.news.NewsHome;
import it.zalledor.freetomove.tiemme.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Scheduled events and news from their Home buttons, on the stand-in's data. */
public class NewsAndEventsTest extends AppDriver {
	@Test
	public void scheduledEventsListNearestFirstAndShowWhereAndWhen() throws Exception {
		Activity screen = open("Events");
		assertEquals(Arrays.asList("From 500 m to 1000 m", "Open-air concert", "780 m", "From 1000 m to 2000 m", "Farmers' market", "1.58 km",
				"From 2000 m to 5000 m", "Lakeside half marathon", "2.7 km", "Mill Road bridge works", "2.71 km"), rows(screen));
		List<String> shown = tapRow(this, screen, "Farmers' market");
		// The validity: the stand-in's start and end dates, as the JVM's time zone prints them.
		assertTrue(shown.remove(1).matches("From .* 2025 to .* 2030"));
		// The dialog's title, Market, differs from the row's name, Farmers' market.
		assertEquals(Arrays.asList("Market", "Place: Market Square", "Every Saturday, 07:00 - 14:00",
				"Farmers' market, Market Square closed to traffic"), shown);
	}

	@Test
	public void theDefaultSourcesNewsComeNewestFirstAndAnArticleOpensAtItsPlace() throws Exception {
		Activity screen = open("News");
		// News rows show a title and then a short date, newest first.
		assertEquals(Arrays.asList("Metro M1 extended evening service", "10/15/25", "Line 9 Summer suspended until June", "10/1/25",
				"New Sunday timetable for line 1", "9/1/25"), rows(screen));
		// An article opens as an activity, so tapRow finds no dialog and returns an empty list.
		assertEquals(Arrays.asList(), tapRow(this, screen, "New Sunday timetable for line 1"));
		ArticleActivity article = (ArticleActivity) next();
		waitForIdle();
		// The subtitle gives the article's place among the three listed, counted from one; the
		// oldest item is third of three.
		assertEquals("3/3", article.getSupportActionBar().getSubtitle());
		ViewPager pager = (ViewPager) article.findViewById(R.id.base_view_pager);
		View page = null;
		// A ViewPager keeps only some pages as children, so the page is found by its title rather
		// than by index; if none matches, page stays null and the next line fails with a
		// NullPointerException.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (((TextView) pager.getChildAt(i).findViewById(R.id.news_details_view__title)).getText().toString()
					.equals("New Sunday timetable for line 1"))
				page = pager.getChildAt(i);
		assertEquals("Lakeside Transit", ((TextView) page.findViewById(R.id.news_details_view__author)).getText().toString());
		// The content is read from what the WebView was last given through loadDataWithBaseURL,
		// and only the paragraph is checked, so the markup around it may change.
		assertTrue(shadowOf((WebView) page.findViewById(R.id.news_details_view__content)).getLastLoadDataWithBaseURL().data
				.contains("<p>From September line 1 runs every 15 minutes on Sundays too.</p>"));
	}

	@Test
	public void anotherSourceReplacesTheList() throws Exception {
		NewsHome screen = (NewsHome) open("News");
		// Index 1 picks the second source in the navigation list; idling lets its load replace the
		// rows.
		screen.getSupportActionBar().setSelectedNavigationItem(1);
		waitForIdle();
		assertEquals(Arrays.asList("Mill Road bridge: works enter the second phase", "11/3/25", "Four new fast chargers at Town Hall",
				"8/20/25"), rows(screen));
	}
}
