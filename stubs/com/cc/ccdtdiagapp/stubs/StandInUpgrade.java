package com.cc.ccdtdiagapp.stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The dongle stand-in's side of a firmware upgrade: initiate (20), header (21), data packets
 * (22), complete (23) and cancel (25). It keeps the header, reassembles the packets and, on
 * complete, checks them against the header's image size and CRC; an image that passes is
 * "flashed" with progress frames (status 14, code 36) before the answer. A header or packet out
 * of a transfer is answered 10 (incorrect message sequence). Answers go out in the order the
 * requests came, each when due, from the stand-in's thread (see tick()).
 *
 * Header payload: image type LE16, software version 20 B, vendor, format, image size LE32, start
 * address LE32, image CRC LE16, then the CRC-16 of those 34 bytes LE16. A dongle image (type 1)
 * carries its CRC in its first two bytes, over the bytes after them; every other image's CRC
 * covers all of it.
 */
public class StandInUpgrade {
    static final int INCORRECT_MESSAGE_SEQUENCE = 10;
    static final int PROGRESS = 14;
    static final int PROGRESS_PERCENTAGE = 36;
    static final int UPGRADE_TERMINATED = 35;
    public static final int CANCEL_REJECTED = 15;
    static final int HAS_IMAGE_COPY = 28;
    static final int DONGLE_IMAGE = 1;
    static final int HEADER_LENGTH = 36;
    /** Progress reported while an image is flashed, one step every FLASH_STEP_MS. */
    static final int[] FLASH_PROGRESS = {0, 50, 99};
    static final int FLASH_STEP_MS = 250;

    /** Milliseconds each data packet's answer takes (a slow link); 0 answers at once. */
    public volatile int packetDelayMs;
    /** A NACK code to answer the next header with (25, 26, 28, 37...); 0 accepts it. */
    public volatile int headerNack;
    /** The status a cancel is answered with: 1 accepts it, 15 rejects it. */
    public volatile int cancelStatus = DongleStandIn.OK;
    /** The images that passed the checks, as "type T, N bytes at 0xADDRESS", in turn. */
    public final List<String> flashed = new CopyOnWriteArrayList<>();
    /** The bytes of those images, in the same turn. */
    public final List<byte[]> flashedImages = new CopyOnWriteArrayList<>();

    /**
     * An answer waiting for its time.
     */
    private static class Answer {
        final DongleStandIn.Frame request;
        final int status;
        final byte[] payload;
        final long due;

        Answer(DongleStandIn.Frame request, int status, byte[] payload, long due) {
            this.request = request;
            this.status = status;
            this.payload = payload;
            this.due = due;
        }
    }

    private final DongleStandIn dongle;
    private final Queue<Answer> answers = new ArrayDeque<>();
    private byte[] header;
    private int nack;
    /** The packets of the transfer under way, or null when none is. */
    private ByteArrayOutputStream image;

    StandInUpgrade(DongleStandIn dongle) {
        this.dongle = dongle;
    }

    /** Initiate (20): a new transfer. */
    void initiate(DongleStandIn.Frame r) {
        header = null;
        nack = 0;
        image = new ByteArrayOutputStream();
        answer(r, DongleStandIn.OK, new byte[0], 0);
    }

    /** Header (21): kept when its CRC holds; answered with the NACK code if one is set. */
    void header(DongleStandIn.Frame r) {
        byte[] p = r.payload;
        if (image == null) {
            answer(r, INCORRECT_MESSAGE_SEQUENCE, new byte[0], 0);
            return;
        }
        if (p.length < HEADER_LENGTH || DongleStandIn.crc16(p, 34) != DongleStandIn.le16(p, 34)) {
            answer(r, UPGRADE_TERMINATED, code(UPGRADE_TERMINATED), 0);
            return;
        }
        header = p;
        nack = headerNack;
        headerNack = 0;
        if (nack != 0) {
            answer(r, nack, code(nack), 0);
        } else {
            answer(r, DongleStandIn.OK, new byte[0], 0);
        }
    }

    /** Data (22): appends the packet's bytes to the image; out of sequence without a header. */
    void data(DongleStandIn.Frame r) {
        if (header == null) {
            answer(r, INCORRECT_MESSAGE_SEQUENCE, new byte[0], 0);
            return;
        }
        image.write(r.payload, 0, r.payload.length);
        answer(r, DongleStandIn.OK, new byte[0], packetDelayMs);
    }

    /**
     * Complete (23): an image that matches the header's size and CRC (or one the dongle already
     * holds, NACK 28) is flashed with progress frames, then answered 1; any other ends with 35.
     */
    void complete(DongleStandIn.Frame r) {
        byte[] data = image == null ? new byte[0] : image.toByteArray();
        boolean fits = header != null && (nack == HAS_IMAGE_COPY || (data.length == DongleStandIn.le32(header, 24)
                && imageCrc(DongleStandIn.le16(header, 0), data) == DongleStandIn.le16(header, 32)));
        if (!fits) {
            answer(r, UPGRADE_TERMINATED, code(UPGRADE_TERMINATED), 0);
        } else {
            for (int i = 0; i < FLASH_PROGRESS.length; i++) {
                byte[] p = {PROGRESS_PERCENTAGE, 0, (byte) FLASH_PROGRESS[i], (byte) (FLASH_PROGRESS[i] >> 8)};
                answer(r, PROGRESS, p, i == 0 ? 0 : FLASH_STEP_MS);
            }
            answer(r, DongleStandIn.OK, new byte[0], FLASH_STEP_MS);
            flashed.add(String.format("type %d, %d bytes at 0x%08X", DongleStandIn.le16(header, 0),
                    nack == HAS_IMAGE_COPY ? 0 : data.length, DongleStandIn.le32(header, 28)));
            flashedImages.add(data);
        }
        header = null;
        image = null;
    }

    /**
     * Cancel (25): answered with cancelStatus; an accepted cancel drops the transfer with the
     * answers it still owed.
     */
    void cancel(DongleStandIn.Frame r) {
        int status = cancelStatus;
        if (status == DongleStandIn.OK) {
            header = null;
            image = null;
            answers.clear();
        }
        answer(r, status, new byte[0], 0);
    }

    /**
     * Hands the answers that are due to the stand-in, in order; called from its thread each round.
     */
    void tick() {
        long now = System.currentTimeMillis();
        for (Answer a; (a = answers.peek()) != null && a.due <= now; ) {
            answers.remove();
            dongle.reply(a.request, a.status, a.payload);
        }
    }

    /** The CRC-16 of an image as the header gives it: a dongle image's covers all but its first two bytes. */
    static int imageCrc(int type, byte[] data) {
        byte[] covered = type == DONGLE_IMAGE ? Arrays.copyOfRange(data, Math.min(2, data.length), data.length) : data;
        return DongleStandIn.crc16(covered, covered.length);
    }

    /** Queues an answer delayMs after the one before it (or now, if none waits). */
    private void answer(DongleStandIn.Frame r, int status, byte[] payload, int delayMs) {
        long after = System.currentTimeMillis();
        for (Answer a : answers) {
            after = Math.max(after, a.due);
        }
        answers.add(new Answer(r, status, payload, after + delayMs));
    }

    private static byte[] code(int code) {
        return new byte[]{(byte) code, (byte) (code >> 8)};
    }
}
