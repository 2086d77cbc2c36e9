/*
 * Checks that MeterReading takes the date and GPS position from a photo's Exif data, using JPEGs
 * that Phone.takePhoto writes into a temporary folder. Each test builds readings through the one
 * helper and compares the getters with values worked out by hand from the rationals written.
 */
package com.welnonia.meterReading.beans;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.welnonia.meterReading.Phone.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MeterReadingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MeterReading reading(File photo) {
        return new MeterReading("reader@example.com", "gas", "device", "app", null, photo.getName(), photo.getPath());
    }

    @Test
    public void readsExifDateAndGpsWithSouthAndWestNegative() throws Exception {
        // Degrees, minutes and seconds as rationals: 51 + 30/60 + 3600/100/3600 gives 51.51, and 0
        // + 7/60 + 30/3600 gives 0.125.
        MeterReading northEast = reading(takePhoto(folder.newFile("ne.jpg"), 64, "51/1,30/1,3600/100", "N", "0/1,7/1,3000/100", "E"));
        assertEquals("2026:12:01 10:20:30", northEast.getDate());
        assertTrue(northEast.hasLocation());
        assertEquals(51.51, Double.parseDouble(northEast.getLat()), 1e-6);
        assertEquals(0.125, Double.parseDouble(northEast.getLon()), 1e-6);

        MeterReading southWest = reading(takePhoto(folder.newFile("sw.jpg"), 64, "33/1,52/1,3000/100", "S", "151/1,12/1,3600/100", "W"));
        assertTrue(southWest.hasLocation());
        // An S or W reference makes the value negative, so 151 + 12/60 + 36/3600 gives -151.21.
        assertEquals(-(33 + 52 / 60.0 + 30 / 3600.0), Double.parseDouble(southWest.getLat()), 1e-6);
        assertEquals(-151.21, Double.parseDouble(southWest.getLon()), 1e-6);
    }

    @Test
    public void withoutGpsOrReadableFileHasNoLocation() throws Exception {
        MeterReading noGps = reading(takePhoto(folder.newFile("plain.jpg"), 64, null, null, null, null));
        assertEquals("2026:12:01 10:20:30", noGps.getDate());
        assertFalse(noGps.hasLocation());

        // The file is never created, so no date and no location are expected.
        MeterReading unreadable = reading(new File(folder.getRoot(), "missing.jpg"));
        assertNull(unreadable.getDate());
        assertFalse(unreadable.hasLocation());
    }
}
