package com.cc.ccdtdiagapp.datamanager.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTRequestAndResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bluetooth link to the CCDT dongle over RFCOMM (serial-port profile). A singleton: it owns the
 * socket, writes request frames and hands every received frame, whole, to the data listener.
 * <p>
 * Threads: a short-lived thread per connect attempt (socket.connect() blocks), one long-lived
 * writer thread that takes frames from a queue, so frames sent from many threads never interleave,
 * and one long-lived reader thread that reassembles the byte stream into frames. Both long-lived
 * threads outlive connections; each thread catches all exceptions, because the app's uncaught
 * exception handler ends the process.
 * <p>
 * Received frames and connection events are delivered on the main thread through a main-looper
 * Handler. CCDTReqAndRespManager drops a subscribe (3) or periodic (105) reply unless its major
 * sequence equals Request_Major_Seq - 1, and the service's worker thread only increments
 * Request_Major_Seq after send() returns; delivering on the main looper lets that increment land
 * before the reply is checked, instead of racing the worker thread from the reader thread.
 */
public class CCDTBluetoothManager {

    /**
     * Service states; getServiceState() == STATE_CONNECTED (3) means the link is up.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private static final String TAG = "CCDTBluetoothManager";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Frame = 10 header bytes + payload (length LE16 at bytes 8-9) + 2 CRC bytes.
     */
    private static final int HEADER_LENGTH = 10;
    private static final int FRAME_OVERHEAD = 12;

    private static CCDTBluetoothManager ccdtBluetoothManager;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();
    private final Object lock = new Object();

    // Guarded by lock. generation changes on every connect and disconnect, so a connect attempt
    // or bytes from an older link can tell they are stale.
    private int serviceState = STATE_NONE;
    private int generation = 0;
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private String connectedDeviceName;

    private volatile CCDTRequestAndResponse onDataReceivedListener;
    private volatile BluetoothConnectionListener bluetoothConnectionListener;
    private volatile Thread writerThread, readerThread;

    /**
     * Connection events, called on the main thread.
     */
    public interface BluetoothConnectionListener {
        void onDeviceConnected(String deviceName, String deviceAddress);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    private CCDTBluetoothManager() {
    }

    public static synchronized CCDTBluetoothManager getCCDTBluetoothManager(Context context) {
        if (ccdtBluetoothManager == null) {
            ccdtBluetoothManager = new CCDTBluetoothManager();
        }
        return ccdtBluetoothManager;
    }

    public void setOnDataReceivedListener(CCDTRequestAndResponse listener) {
        onDataReceivedListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        bluetoothConnectionListener = listener;
    }

    /**
     * Drops any current link, then connects to a paired device in the background. The outcome
     * arrives as onDeviceConnected or onDeviceConnectionFailed.
     */
    public void connect(BluetoothDevice device) {
        disconnect();
        startThreads();
        final int attempt;
        synchronized (lock) {
            attempt = ++generation;
            serviceState = STATE_CONNECTING;
        }
        Thread connectThread = new Thread(() -> runConnect(device, attempt), "CCDT-BT-connect");
        connectThread.setDaemon(true);
        connectThread.start();
    }

    private void runConnect(BluetoothDevice device, int attempt) {
        BluetoothSocket newSocket = null;
        try {
            newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            newSocket.connect();
            String name = device.getName();
            String address = device.getAddress();
            synchronized (lock) {
                if (attempt != generation) {
                    // disconnect() or a newer connect() came first.
                    newSocket.close();
                    return;
                }
                socket = newSocket;
                inputStream = newSocket.getInputStream();
                outputStream = newSocket.getOutputStream();
                connectedDeviceName = name;
                serviceState = STATE_CONNECTED;
                lock.notifyAll();
            }
            Log.i(TAG, "Connected to " + name + " " + address);
            mainHandler.post(() -> {
                BluetoothConnectionListener listener = bluetoothConnectionListener;
                if (listener != null) {
                    listener.onDeviceConnected(name, address);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Connection failed", e);
            closeQuietly(newSocket);
            synchronized (lock) {
                if (attempt != generation) {
                    return;
                }
                serviceState = STATE_NONE;
            }
            mainHandler.post(() -> {
                BluetoothConnectionListener listener = bluetoothConnectionListener;
                if (listener != null) {
                    listener.onDeviceConnectionFailed();
                }
            });
        }
    }

    /**
     * Closes the link. onDeviceDisconnected is sent only when a connected link goes down, so
     * calling this again, or while not connected, reports nothing.
     */
    public void disconnect() {
        BluetoothSocket oldSocket;
        boolean wasConnected;
        synchronized (lock) {
            generation++;
            wasConnected = serviceState == STATE_CONNECTED;
            oldSocket = socket;
            socket = null;
            inputStream = null;
            outputStream = null;
            connectedDeviceName = null;
            serviceState = STATE_NONE;
        }
        sendQueue.clear();
        closeQuietly(oldSocket);
        // Wakes the long-lived threads if they are blocked on the old link's streams (a piped
        // stream under Robolectric is not woken by close()).
        interrupt(readerThread);
        interrupt(writerThread);
        if (wasConnected) {
            mainHandler.post(() -> {
                BluetoothConnectionListener listener = bluetoothConnectionListener;
                if (listener != null) {
                    listener.onDeviceDisconnected();
                }
            });
        }
    }

    /**
     * Queues one frame for the writer thread; callable from any thread. Arrays shorter than a
     * frame are not sent, and bytes past the length the header gives are cut off. Nothing is sent
     * while not connected.
     */
    public void send(byte[] data) {
        if (data == null || data.length < FRAME_OVERHEAD || !isServiceAvailable()) {
            return;
        }
        int frameLength = (((data[9] & 0xFF) << 8) | (data[8] & 0xFF)) + FRAME_OVERHEAD;
        sendQueue.add(Arrays.copyOf(data, Math.min(frameLength, data.length)));
    }

    public boolean isServiceAvailable() {
        synchronized (lock) {
            return serviceState == STATE_CONNECTED;
        }
    }

    public int getServiceState() {
        synchronized (lock) {
            return serviceState;
        }
    }

    public String getConnectedDeviceName() {
        synchronized (lock) {
            return connectedDeviceName;
        }
    }

    private synchronized void startThreads() {
        if (writerThread != null) {
            return;
        }
        writerThread = new Thread(this::writeLoop, "CCDT-BT-writer");
        writerThread.setDaemon(true);
        writerThread.start();
        readerThread = new Thread(this::readLoop, "CCDT-BT-reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    private static void interrupt(Thread thread) {
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void writeLoop() {
        while (true) {
            OutputStream out = null;
            try {
                byte[] frame = sendQueue.take();
                synchronized (lock) {
                    out = outputStream;
                }
                if (out != null) {
                    out.write(frame);
                    out.flush();
                }
            } catch (InterruptedException e) {
                // Woken by disconnect() while waiting for a frame: nothing to do.
            } catch (Exception e) {
                Log.e(TAG, "Write failed", e);
                linkLost(out);
            }
        }
    }

    /**
     * Waits for a link, reads what arrives and cuts it into frames. Bytes read from a link that
     * is no longer the current one are thrown away, and a new link starts with an empty buffer.
     */
    private void readLoop() {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        int pendingGeneration = -1;
        byte[] buffer = new byte[1024];
        while (true) {
            InputStream in = null;
            try {
                synchronized (lock) {
                    while (inputStream == null) {
                        lock.wait();
                    }
                    in = inputStream;
                }
                int count = in.read(buffer);
                if (count < 0) {
                    throw new IOException("End of stream");
                }
                int currentGeneration;
                synchronized (lock) {
                    if (in != inputStream) {
                        continue;
                    }
                    currentGeneration = generation;
                }
                if (currentGeneration != pendingGeneration) {
                    pending.reset();
                    pendingGeneration = currentGeneration;
                }
                pending.write(buffer, 0, count);
                pending = deliverFrames(pending);
            } catch (InterruptedException | InterruptedIOException e) {
                // Woken by disconnect(): the loop picks up the current link, if any.
            } catch (Exception e) {
                Log.e(TAG, "Read failed", e);
                linkLost(in);
            }
        }
    }

    /**
     * Delivers each whole frame at the start of pending and returns the bytes left over.
     */
    private ByteArrayOutputStream deliverFrames(ByteArrayOutputStream pending) {
        byte[] bytes = pending.toByteArray();
        int start = 0;
        while (bytes.length - start >= HEADER_LENGTH) {
            int frameLength = (((bytes[start + 9] & 0xFF) << 8) | (bytes[start + 8] & 0xFF)) + FRAME_OVERHEAD;
            if (bytes.length - start < frameLength) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(bytes, start, start + frameLength);
            start += frameLength;
            mainHandler.post(() -> {
                try {
                    CCDTRequestAndResponse listener = onDataReceivedListener;
                    if (listener != null) {
                        listener.onDataReceived(frame);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Frame handling failed", e);
                }
            });
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(bytes, start, bytes.length - start);
        return rest;
    }

    /**
     * Drops the link after a read or write error, unless stream belongs to an older link.
     */
    private void linkLost(Object stream) {
        synchronized (lock) {
            if (stream == null || (stream != inputStream && stream != outputStream)) {
                return;
            }
        }
        disconnect();
    }

    private static void closeQuietly(BluetoothSocket bluetoothSocket) {
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Close failed", e);
            }
        }
    }
}
