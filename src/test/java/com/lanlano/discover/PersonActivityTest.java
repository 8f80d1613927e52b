/*
 * Checks that PersonActivity builds its header line, biography and credit sections from
 * PanelServer person records. open holds panel requests until setup finishes, then waits for a
 * non-empty subtitle, which appears once the person has loaded. The intent's name extra is "?",
 * and the first test asserts that the loaded name replaces it.
 */
package com.lanlano.discover;

import static com.lanlano.discover.DiscoverTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.PanelUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.Period;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PersonActivityTest {
    PanelServer server;

    @Before
    public void setUp() {
        server = PanelServer.start(0);
        PanelUrl._panelUrl = server.baseUrl();
        DiscoverTests.tv();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call builds a new activity with its own request gate, so one test can open several
     * people in turn.
     */
    static PersonActivity open(int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonActivity.class).putExtra("id", id).putExtra("name", "?");
        java.util.concurrent.CountDownLatch gate = DiscoverTests.holdRequests();
        PersonActivity p = Robolectric.buildActivity(PersonActivity.class, intent).setup().get();
        gate.countDown();
        await(() -> p.subtitleView.getText().length() > 0);
        return p;
    }

    /**
     * A credits section's child 0 is its heading TextView.
     */
    static String heading(ViewGroup section) {
        return ((TextView) section.getChildAt(0)).getText().toString();
    }

    @Test
    public void personShowsAgeBiographyAndCreditRows() throws Exception {
        PersonActivity p = open(901);
        // The expected age is computed from the fixture birth date and today's date, so the string
        // matches whenever the test runs.
        int age = Period.between(LocalDate.of(1985, 4, 12), LocalDate.now()).getYears();
        assertEquals("Mara Ellison", p.nameView.getText().toString());
        assertEquals("Known for acting   \u00b7   Born April 12, 1985 (" + age + ") in Bristol, England",
                p.subtitleView.getText().toString());
        assertEquals("Stage-trained actor known for quiet, determined leads.", p.biographyView.getText().toString());
        assertEquals(2, p.creditsContainer.getChildCount());
        assertEquals("Movies", heading((ViewGroup) p.creditsContainer.getChildAt(0)));
        assertEquals("TV Shows", heading((ViewGroup) p.creditsContainer.getChildAt(1)));
        View focused = p.getWindow().getCurrentFocus();
        // Initial focus must sit inside the first credits section, Movies. The focused view is
        // printed if the check fails.
        assertTrue(String.valueOf(focused), focused != null && ((ViewGroup) p.creditsContainer.getChildAt(0)).findFocus() == focused);
    }

    @Test
    public void deathDateDropsTheAgeAndAnEmptyBioSaysSo() throws Exception {
        // With a death date, the age in parentheses is dropped and a "Died" part is appended after
        // the birthplace.
        PersonActivity gone = open(903);
        assertEquals("Known for acting   \u00b7   Born January 21, 1950 in Tallinn, Estonia   \u00b7   Died June 2, 2023",
                gone.subtitleView.getText().toString());
        PersonActivity quiet = open(904);
        // An empty biography is shown as a fixed message rather than left blank.
        assertEquals("No biography available.", quiet.biographyView.getText().toString());
    }
}
