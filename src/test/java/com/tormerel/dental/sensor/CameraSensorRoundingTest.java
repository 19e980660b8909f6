package com.tormerel.dental.sensor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

/**
 * The sensors round each angle to two decimals through text and read it back. A plain JUnit test:
 * CameraSensor first loads here, under a device locale that writes decimal commas.
 */
public class CameraSensorRoundingTest {

    @Test
    public void anglesRoundThroughTextInACommaLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(11.46f, Float.parseFloat(CameraSensor.DECIMAL_FORMAT.format(11.4567f)), 0f);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
