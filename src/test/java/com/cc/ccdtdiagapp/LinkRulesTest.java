/*
 * Checks the byte-level rules under the diagnostic link, using Robolectric's Bluetooth shadows and
 * plain static calls. The first test connects CCDTBluetoothManager to a shadow device. It feeds
 * three CRC-sealed frames through the socket's input feeder in uneven chunks and records what the
 * listener receives. It then reads back, from the socket's output sink, what send() wrote. The
 * other two tests pin CRC and SeedKeyGen to fixed values, and the four key bytes from the seed
 * test are the payload of the CRC test's sample frame.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.cc.ccdtdiagapp.datamanager.bluetooth.CCDTBluetoothManager;
import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTRequestAndResponse;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.CRC;
import com.cc.ccdtdiagapp.utilities.parser.Converter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The rules the link and the session rest on: frame reassembly and sending in
 * CCDTBluetoothManager, the CRC, and the seed-to-key computation.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    /**
     * Builds a frame with a 10-byte header: the command in byte 0, 1 in byte 1, and the payload
     * length little-endian in bytes 8 and 9. A filler payload follows, and CRC.CalcCRC appends the
     * two CRC bytes. For frame(3, 300), bytes 8 and 9 are 0x2C and 0x01 and the result is 312
     * bytes long.
     */
    private static byte[] frame(int command, int payloadLength) {
        byte[] f = new byte[10 + payloadLength];
        f[0] = (byte) command;
        f[1] = 1;
        f[8] = (byte) payloadLength;
        f[9] = (byte) (payloadLength >> 8);
        for (int i = 10; i < f.length; i++) {
            f[i] = (byte) (i * 7);
        }
        return CRC.CalcCRC(f);
    }

    /**
     * Drains the main looper, where the listener's callbacks run, for at most 250 rounds of 20 ms,
     * about 5 s. It returns quietly on timeout, so the assertions after it report the failure.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Bytes cut anywhere reach the listener as whole frames, one per call; send() writes a frame
     * cut to its length and drops what is shorter than a frame.
     */
    @Test
    public void managerReassemblesAndSendsWholeFrames() throws Exception {
        Application app = new AppHost().app();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("02:CC:D7:5A:00:02");
        List<byte[]> received = new ArrayList<>();
        CCDTBluetoothManager manager = CCDTBluetoothManager.getCCDTBluetoothManager(app);
        manager.setOnDataReceivedListener(new CCDTRequestAndResponse() {
            @Override
            public void createRequestAndSend(int commandID, int minorNumber, int sessionID, int periodicity, int seedKey,
                                             int id, ArrayList<Object> registers, ArrayList<Object> registerValues,
                                             byte[] download, String mode, String sType) {
            }

            @Override
            public void onDataReceived(byte[] response) {
                received.add(response);
            }
        });
        manager.connect(device);
        // connect works off the test thread, so the state is checked only once the manager reports
        // the service available or the wait runs out.
        idleUntil(manager::isServiceAvailable);
        assertEquals(CCDTBluetoothManager.STATE_CONNECTED, manager.getServiceState());
        // The test reaches the connected manager's streams through the shadow socket for this
        // service UUID.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

        byte[] a = frame(3, 300);
        byte[] b = frame(106, 1);
        byte[] c = frame(4, 0);
        byte[] stream = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, stream, 0, a.length);
        System.arraycopy(b, 0, stream, a.length, b.length);
        System.arraycopy(c, 0, stream, a.length + b.length, c.length);
        OutputStream in = shadowOf(socket).getInputStreamFeeder();
        // The 337-byte stream (312 + 13 + 12) goes in as chunks of 4, 5, 191, 117, 17 and 3 bytes.
        // The first two end inside the header before the length bytes are complete. The fourth
        // finishes a and starts b, and the fifth finishes b and starts c.
        int[] cuts = {0, 4, 9, 200, a.length + 5, stream.length - 3, stream.length};
        for (int i = 1; i < cuts.length; i++) {
            in.write(stream, cuts[i - 1], cuts[i] - cuts[i - 1]);
            in.flush();
            Thread.sleep(30);
        }
        idleUntil(() -> received.size() >= 3);
        assertEquals(3, received.size());
        assertArrayEquals(a, received.get(0));
        assertArrayEquals(b, received.get(1));
        assertArrayEquals(c, received.get(2));

        // Two bytes are shorter than any frame and must produce nothing. c padded with two zero
        // bytes must go out as its 12 frame bytes only, and b goes out whole.
        manager.send(new byte[2]);
        manager.send(Arrays.copyOf(c, c.length + 2));
        manager.send(b);
        InputStream out = shadowOf(socket).getOutputStreamSink();
        byte[] sent = new byte[c.length + b.length];
        int n = 0;
        // Reads until the expected 25 bytes (12 + 13) have come, then sleeps 100 ms more so that
        // any extra bytes would show in the available() check below.
        for (int i = 0; i < 250 && n < sent.length; i++) {
            n += out.available() > 0 ? out.read(sent, n, sent.length - n) : 0;
            Thread.sleep(n < sent.length ? 20 : 100);
        }
        assertEquals(0, out.available());
        assertArrayEquals(Arrays.copyOf(c, c.length), Arrays.copyOf(sent, c.length));
        assertArrayEquals(b, Arrays.copyOfRange(sent, c.length, sent.length));
        manager.disconnect();
        assertFalse(manager.isServiceAvailable());
    }

    /** CRC-16/XMODEM, low byte first, over every byte before it; a changed byte fails it. */
    @Test
    public void crcIsXmodemLowByteFirst() {
        // 0x31C3 is the well-known CRC-16/XMODEM check value for the ASCII string 123456789.
        assertEquals(0x31C3, CRC.GenCRC16("123456789".getBytes(StandardCharsets.US_ASCII)));
        // A 14-byte frame with command 2 and payload length 4. CalcCRC appends the CRC 0x41F9 as
        // F9 then 41 at indexes 14 and 15.
        byte[] accessLevel = {2, 0, 0, 2, 1, 0, 1, 0, 4, 0, 0x27, (byte) 0x82, (byte) 0xA4, (byte) 0xD1};
        byte[] framed = CRC.CalcCRC(accessLevel);
        assertArrayEquals(new byte[]{(byte) 0xF9, 0x41}, Arrays.copyOfRange(framed, 14, 16));
        assertTrue(CRC.CRCValidation(framed));
        // Flipping one bit of the payload must make validation fail.
        framed[12] ^= 0x01;
        assertFalse(CRC.CRCValidation(framed));
    }

    /** The key for a seed, from the seed bytes as the session reply carries them (LE, any sign). */
    @Test
    public void seedGivesTheKey() {
        assertEquals(0x7B3A13C3L, AppUtility.SeedKeyGen(0));
        assertEquals(0x99DEAEE7L, AppUtility.SeedKeyGen(1));
        assertEquals(0x2F782D52L, AppUtility.SeedKeyGen(0x12345678L));
        // ToInt32 reads its bytes little-endian, so the reply bytes 12 34 56 78 give the seed
        // 0x78563412, whose key encodes to the frame payload of the CRC test.
        long seed = Converter.ToInt32((byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78);
        assertEquals(0x78563412L, seed);
        assertArrayEquals(new byte[]{0x27, (byte) 0x82, (byte) 0xA4, (byte) 0xD1},
                Converter.longToByte(AppUtility.SeedKeyGen(seed)));
        // With DD as the top byte the int comes out negative once widened to long. The key must
        // still land in the unsigned 32-bit range.
        long negative = Converter.ToInt32((byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD);
        assertTrue(negative < 0);
        assertEquals(0xFFDB2B4BL, AppUtility.SeedKeyGen(negative));
    }
}
