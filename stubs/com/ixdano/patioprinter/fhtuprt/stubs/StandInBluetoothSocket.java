// Stand-in for the Bluetooth stack's RFCOMM socket (a Robolectric shadow): see the class comment.
package com.ixdano.patioprinter.fhtuprt.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the Bluetooth stack's RFCOMM socket, where Robolectric's own links to no device and
 * never ends a read blocked on its pipe. connect() links the socket to the StandInPrinter at the
 * remote device's address, or throws IOException when none is on there. Each frame written goes
 * to the printer, and each of its replies is one read, or several where the printer gives it in
 * pieces; what a read leaves is read next. close(), or the printer switched off, makes
 * a blocked read throw IOException, as a device's socket does.
 */
@Implements(BluetoothSocket.class)
public class StandInBluetoothSocket extends ShadowBluetoothSocket {
    private static final byte[] CLOSED = new byte[0];

    @RealObject
    private BluetoothSocket realSocket;
    private final BlockingDeque<byte[]> replies = new LinkedBlockingDeque<byte[]>();
    private volatile StandInPrinter printer = null;
    private volatile boolean closed = false;

    @Implementation
    protected void connect() throws IOException {
        String address = realSocket.getRemoteDevice().getAddress();
        StandInPrinter found = StandInPrinter.at(address);
        if (closed || found == null) {
            throw new IOException("no printer at " + address);
        }
        found.linked();
        printer = found;
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                read(one, 0, 1);
                return one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                byte[] reply;
                try {
                    reply = replies.take();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                if (reply == CLOSED) {
                    replies.add(CLOSED);
                    throw new IOException("socket closed");
                }
                int size = Math.min(length, reply.length);
                if (printer.piece > 0) {
                    size = Math.min(size, printer.piece);
                }
                System.arraycopy(reply, 0, buffer, offset, size);
                if (size < reply.length) {
                    replies.addFirst(Arrays.copyOfRange(reply, size, reply.length));
                }
                return size;
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int oneByte) throws IOException {
                write(new byte[] {(byte) oneByte}, 0, 1);
            }

            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                if (closed || printer == null) {
                    throw new IOException("socket closed");
                }
                if (!StandInPrinter.inRange().contains(printer)) {
                    replies.add(CLOSED);
                    return;
                }
                byte[] reply = printer.answer(Arrays.copyOfRange(data, offset, offset + length));
                if (reply != null) {
                    replies.add(reply);
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        closed = true;
        replies.add(CLOSED);
    }
}
