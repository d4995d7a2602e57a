// Stand-in for the Bluetooth printer, a device: see the class comment.
package com.ixdano.patioprinter.fhtuprt.stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Bluetooth printer, a device that is not rebuilt here. Once switched on it is in
 * range of the stand-in adapter and socket. It answers each frame that fhtUprt writes as the
 * printer's link does, computing each reply from the frame it got: CRCs
 * checked (NAK on a bad one), print blocks kept, the power-off time kept, 24 setting bytes per
 * kind, the image flags, and busy for busyPolls polls after a print. For the recovery paths a test
 * can queue the replies that it gives next to a command instead.
 */
public class StandInPrinter {
    public static final int ACK = 0x06, NAK = 0x15, WACK = 0x3F, CAN = 0x18;
    /** Status bits on which a transfer is refused or ends, as fhtUprt's CheckPrinterStatus treats them. */
    private static final int ERRORS = 0x37;
    private static final List<StandInPrinter> IN_RANGE = new CopyOnWriteArrayList<StandInPrinter>();

    public final String address;
    public final String name;
    public volatile int status = 0;
    public volatile int parameter = 0;
    public volatile int powerOffTime = -1;
    public volatile int busyPolls = 1;
    /** The most bytes of a reply that one read gives, as a link may split it; 0 for the whole reply. */
    public volatile int piece = 0;
    /** Image information, bytes 54..85 of the ENQ reply. */
    public final byte[] imageInfo = new byte[32];
    public final byte[][] settings = new byte[7][24];

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Deque<byte[]> queued = new ArrayDeque<byte[]>();
    private boolean inTransfer = false;
    private int blocks = 0;
    private int busyLeft = 0;

    public StandInPrinter(String address, String name) {
        this.address = address;
        this.name = name;
        for (int kind = 0; kind < settings.length; kind++) {
            for (int i = 0; i < 24; i++) {
                settings[kind][i] = (byte) (kind * 24 + i);
            }
        }
    }

    public StandInPrinter switchOn() {
        IN_RANGE.add(this);
        return this;
    }

    public void switchOff() {
        IN_RANGE.remove(this);
    }

    public static List<StandInPrinter> inRange() {
        return IN_RANGE;
    }

    public static StandInPrinter at(String address) {
        for (StandInPrinter printer : IN_RANGE) {
            if (printer.address.equalsIgnoreCase(address)) {
                return printer;
            }
        }
        return null;
    }

    /** A new link: a transfer left open on the last one is dropped. */
    synchronized void linked() {
        inTransfer = false;
    }

    /** The data of every print block received so far. */
    public synchronized byte[] printed() {
        return printed.toByteArray();
    }

    /** The next replies to frames starting with command: each sent instead of the printer's own, an empty one sends none. */
    public synchronized void queue(int command, byte[]... replies) {
        for (byte[] reply : replies) {
            byte[] entry = new byte[reply.length + 1];
            entry[0] = (byte) command;
            System.arraycopy(reply, 0, entry, 1, reply.length);
            queued.add(entry);
        }
    }

    /** A 3-byte reply such as ACK, NAK or WACK: [code, status, parameter]. */
    public byte[] reply(int code) {
        return new byte[] {(byte) code, (byte) status, (byte) parameter};
    }

    /** The 88-byte answer to ENQ: SOH, type, length, address, class, device information, image information, CRC. */
    public byte[] infoFrame() {
        byte[] frame = new byte[88];
        frame[0] = 0x01;
        frame[3] = 82;
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            frame[4 + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        byte[] device = name.getBytes();
        System.arraycopy(device, 0, frame, 13, Math.min(device.length, 41));
        System.arraycopy(imageInfo, 0, frame, 54, 32);
        int crc = crc16(frame, 2, 84);
        frame[86] = (byte) crc;
        frame[87] = (byte) (crc >> 8);
        return frame;
    }

    /** Answers one frame written to the link: the reply, or null for none. */
    synchronized byte[] answer(byte[] frame) {
        byte[] next = queued.peek();
        if (next != null && next[0] == frame[0]) {
            queued.poll();
            return next.length > 1 ? Arrays.copyOfRange(next, 1, next.length) : null;
        }
        switch (frame[0]) {
        case 0x05: // ENQ: a prod while a transfer is open, else the printer's information
            return inTransfer ? reply(ACK) : infoFrame();
        case 0x43: // C: a transfer starts, unless the status shows an error
            inTransfer = (status & ERRORS) == 0;
            blocks = 0;
            return reply(ACK);
        case 0x01: // SOH: a print block or the settings frame; an error status ends the transfer
            inTransfer &= (status & ERRORS) == 0;
            return block(frame);
        case 0x04: // EOT: ends the transfer, or polls the status
            if (inTransfer) {
                inTransfer = false;
                busyLeft = blocks > 0 ? busyPolls : 0;
            } else if (busyLeft > 0) {
                busyLeft--;
                return new byte[] {ACK, (byte) (status | 0x80), (byte) parameter};
            }
            return reply(ACK);
        case 0x16: // SYN
            return reply(ACK);
        case 0x10: // DLE, kind
            byte[] answer = new byte[27];
            answer[0] = 0x10;
            answer[1] = frame[1];
            System.arraycopy(settings[frame[1]], 0, answer, 3, 24);
            return answer;
        default:
            return null;
        }
    }

    private byte[] block(byte[] frame) {
        int type = frame.length > 5 ? frame[1] & 0xFF : -1;
        int length;
        int at;
        if (type == 0x00) {
            length = frame[3] & 0xFF;
            at = 4;
        } else if (type == 0x10) {
            length = ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
            at = 5;
        } else if (type == 0xFF) {
            length = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
            at = 4;
        } else {
            return reply(NAK);
        }
        if (frame.length != at + length + 2) {
            return reply(NAK);
        }
        int crc = crc16(frame, 2, at + length - 2);
        if (frame[at + length] != (byte) crc || frame[at + length + 1] != (byte) (crc >> 8)) {
            return reply(NAK);
        }
        if (type == 0xFF) {
            powerOffTime = frame[56];
        } else {
            printed.write(frame, at, length);
            blocks++;
        }
        return reply(ACK);
    }

    /** CRC-16: reflected polynomial 0x8408, initial 0xFFFF, final xor 0xFFFF. */
    static int crc16(byte[] data, int start, int length) {
        int crc = 0xFFFF;
        for (int i = start; i < start + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc ^ 0xFFFF;
    }
}
