/*
 * Checks through Robolectric's ShadowLog that TPRenderLog.fullD writes nothing under its tag while
 * logging is off, and that once logging is on it splits a long message into pieces of at most 1024
 * characters.
 */
package com.jaltatia.render;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TPRenderLogTest {

    @Test
    public void fullDSendsLongMessagesInPiecesAndNothingWhenDisabled() {
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < 2500; i++) {
            message.append((char) ('a' + i % 26));
        }
        TPRenderLog.setEnableLog(false);
        TPRenderLog.fullD("off", message.toString());
        assertEquals(0, ShadowLog.getLogsForTag("off").size());

        TPRenderLog.setEnableLog(true);
        TPRenderLog.fullD("full", message.toString());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("full");
        // 2500 characters give pieces of 1024, 1024 and 452 at entries 1 to 3, and together they
        // rebuild the message; the other two of the five entries are not checked.
        assertEquals(5, logs.size());
        assertEquals(1024, logs.get(1).msg.length());
        assertEquals(1024, logs.get(2).msg.length());
        assertEquals(message.substring(2048), logs.get(3).msg);
        assertEquals(message.toString(), logs.get(1).msg + logs.get(2).msg + logs.get(3).msg);
    }
}
