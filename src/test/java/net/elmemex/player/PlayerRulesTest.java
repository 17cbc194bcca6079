/*
 * Plain JUnit tests, without Robolectric, for three pure rules. They cover the content host lookup
 * by server id, the numeric ordering of dotted versions, and matching the X96H hardware model.
 */
package net.elmemex.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayerRulesTest {

    @Test
    public void hostLookup() {
        // null, the text "null", "0", an id above 100 and a non-numeric id all fall back to the
        // default host. 98 maps to its own numbered host, and 99 and 100 map to two named hosts.
        assertEquals("1.playerapi.tessera.example", Preferences.contentHostUrlLookup(null));
        assertEquals("1.playerapi.tessera.example", Preferences.contentHostUrlLookup("null"));
        assertEquals("1.playerapi.tessera.example", Preferences.contentHostUrlLookup("0"));
        assertEquals("98.playerapi.tessera.example", Preferences.contentHostUrlLookup("98"));
        assertEquals("dev.tessera.example", Preferences.contentHostUrlLookup("99"));
        assertEquals("beta.tessera.example", Preferences.contentHostUrlLookup("100"));
        assertEquals("1.playerapi.tessera.example", Preferences.contentHostUrlLookup("101"));
        assertEquals("1.playerapi.tessera.example", Preferences.contentHostUrlLookup("seven"));
    }

    @Test
    public void versionComparison() {
        // 32 is below 100 as a number, although "32" sorts after "100" as text.
        assertEquals(-1, new AppVersion("2.2.32").compareTo(new AppVersion("2.2.100")));
        // The second parts decide: 10 > 9, so the shorter version is newer.
        assertEquals(1, new AppVersion("2.10").compareTo(new AppVersion("2.9.9")));
        assertEquals(0, new AppVersion("2.2.32").compareTo(new AppVersion("2.2.32")));
        // A missing part counts as 0.
        assertEquals(0, new AppVersion("2.2").compareTo(new AppVersion("2.2.0")));
    }

    @Test
    public void hardwareModel() {
        // The model must start with the exact uppercase "X96H". "x96h" and "AX96H" fall back to
        // DEFAULT.
        assertEquals(QplayFunctionManager.HardwareModel.X96H, QplayFunctionManager.parseHardwareModel("X96H"));
        assertEquals(QplayFunctionManager.HardwareModel.X96H, QplayFunctionManager.parseHardwareModel("X96H-MAX"));
        assertEquals(QplayFunctionManager.HardwareModel.DEFAULT, QplayFunctionManager.parseHardwareModel("x96h"));
        assertEquals(QplayFunctionManager.HardwareModel.DEFAULT, QplayFunctionManager.parseHardwareModel("AX96H"));
    }
}
