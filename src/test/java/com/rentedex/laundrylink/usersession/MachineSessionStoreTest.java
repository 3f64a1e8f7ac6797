/*
 * Checks that MachineSessionStore keeps its installation token in files/machine.session without
 * the token appearing as plain text. It also checks that a store built later reads the same token
 * back, and that a new token replaces it once the file's bytes are altered.
 */
package com.rentedex.laundrylink.usersession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import testing.TestSetup;

@RunWith(RobolectricTestRunner.class)
public class MachineSessionStoreTest {
    private Context context;

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        TestSetup.host(context);
    }

    @Test
    public void savedTokenIsReadBackEncrypted() throws Exception {
        String token = new MachineSessionStore(context).getInstallationToken();
        // 36 characters is the length of a hyphenated UUID string, the shape the tamper test also
        // checks with its hex-and-dash pattern.
        assertEquals(36, token.length());
        String file = new String(Files.readAllBytes(new File(context.getFilesDir(), "machine.session").toPath()), StandardCharsets.UTF_8);
        assertFalse(file.contains(token));
        // A second instance must read the token back from the file rather than make a new one.
        assertEquals(token, new MachineSessionStore(context).getInstallationToken());
    }

    @Test
    public void tamperedFileGetsNewToken() throws Exception {
        String token = new MachineSessionStore(context).getInstallationToken();
        File file = new File(context.getFilesDir(), "machine.session");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Byte 4 becomes 'B' if it was 'A' and 'A' otherwise, so the file always differs from what
        // was written.
        bytes[4] = (byte) (bytes[4] == 'A' ? 'B' : 'A');
        Files.write(file.toPath(), bytes);
        String again = new MachineSessionStore(context).getInstallationToken();
        // The altered file is not accepted, so a fresh token is issued.
        assertNotEquals(token, again);
        assertTrue(again.matches("[0-9a-f-]{36}"));
    }
}
