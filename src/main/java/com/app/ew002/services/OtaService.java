package com.app.ew002.services;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import app.bluetooth.util.ByteUtils;
import app.bluetooth.util.Logger;
import app.bluetooth.util.TransferSizeUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Sends one firmware image to one earbud; LOtaService and ROtaService supply the link (SPP or
 * GATT), the stored values and the broadcasts. The work runs on a LooperThread.
 *
 * Every frame, both ways, is: command (1 byte), payload length (2 bytes), payload. Numbers are
 * big-endian. A frame goes out in packets of at most getMtuSize() bytes; the receiver joins them
 * by the length.
 * <pre>
 * 0x01 start        magic code, image size (4), image CRC-32 (4) [, random code (8) to resume]
 * 0x81 start reply  status (1), random code (8), offset the headset holds (4)
 * 0x02 segment      offset (4), segment CRC-32 (4), segment bytes
 * 0x82 segment ack  status (1), offset the headset holds (4)
 * 0x03 check        image SHA-256 (32)
 * 0x83 check reply  status (1)
 * </pre>
 * Status 0 is OK, 1 a refused start (the reply holds the status only), 2 a refused segment (CRC-32
 * wrong, or not at the offset held), 3 an image whose CRC-32 or SHA-256 does not match. Segments
 * are TransferSizeUtil.computeChunkSize(size) bytes, the last one shorter; a refused one is sent
 * again. The image SHA-256 and the random code are kept, so a new start of the same image hands
 * the code back and goes on from the offset the headset holds.
 */
public abstract class OtaService extends Service {
    private static final int CMD_START = 0x01;
    private static final int CMD_SEGMENT = 0x02;
    private static final int CMD_CHECK = 0x03;
    private static final int RANDOM_CODE_SIZE = 8;
    /**
     * Failed LE writes are sent again until failCount reaches this; a failed classic write has
     * closed the link already.
     */
    private static final int MAX_FAIL_COUNT = 3;
    /**
     * Times one segment may be refused before the transfer fails.
     */
    private static final int MAX_SEGMENT_RETRIES = 3;
    /**
     * Payload of a write at LE's default MTU, used while no MTU is known.
     */
    private static final int MIN_PACKET_SIZE = 20;
    private static final int MSG_LINK_ERROR = 129;
    private static final int MSG_RESEND = 130;

    protected volatile boolean destroyed = false;
    protected String side;
    protected BluetoothDevice device;
    protected String binPath;
    protected boolean useBuiltinBin;
    protected byte[] magicCode;
    protected boolean leMode;
    protected int mtu;
    protected int failCount;
    /**
     * True while a failed write waits to be sent again.
     */
    protected volatile boolean waitingAck;
    /**
     * The rest of the frame being written, after the packet in flight.
     */
    protected volatile byte[] pendingData;
    protected LocalBroadcastManager broadcaster;

    private LooperThread looperThread;
    private volatile Handler handler;
    private byte[] image;
    private byte[] imageSha;
    private int chunkSize;
    private int offset;
    private int segmentRetries;
    private byte[] received = new byte[0];
    private boolean transferRequested;
    private boolean linkUp;
    private boolean finished;

    protected abstract void onProgress(int progress);

    protected abstract void connect();

    protected abstract void disconnect();

    protected abstract int getMtuSize();

    protected abstract boolean isLeMode();

    /**
     * Writes one packet to the link; false when it could not be written.
     */
    protected abstract boolean handleData(byte[] data);

    protected abstract void saveBinSha(Application context, byte[] sha);

    protected abstract void saveRandomCode(Application context, byte[] code);

    /**
     * The SHA-256 of the image last started.
     */
    protected abstract byte[] getBinSha(Application context);

    /**
     * The random code the headset gave for that image.
     */
    protected abstract byte[] getRandomCode(Application context);

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        disconnect();
        if (looperThread != null) {
            looperThread.quitSafely();
        }
        super.onDestroy();
    }

    protected void log(String tag, String msg) {
        Logger.debug(tag, side + " " + msg);
    }

    protected void showMessage(final int resId) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show());
    }

    protected void sendDelayed(int what, long ms) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.sendEmptyMessageDelayed(what, ms);
        }
    }

    protected int getDefaultMtu() {
        return 512;
    }

    /**
     * Called by the subclass once its connector is in place: the looper thread is started once,
     * and each call begins a transfer on it.
     */
    protected void startConnector() {
        if (looperThread == null) {
            looperThread = new LooperThread("ota-" + side);
            looperThread.setListener(() -> {
                handler = new Handler(Looper.myLooper(), this::handleMessage);
                handler.post(this::begin);
            });
            looperThread.start();
        } else if (handler != null) {
            handler.post(this::begin);
        }
    }

    /**
     * Reads the image and connects. A failed read ends the transfer before any link is made.
     */
    private void begin() {
        transferRequested = false;
        linkUp = false;
        finished = false;
        received = new byte[0];
        try {
            image = readImage();
        } catch (IOException e) {
            e.printStackTrace();
            image = null;
        }
        if (image == null || image.length == 0) {
            log("dev", "no image at " + binPath);
            fail(false);
            return;
        }
        imageSha = ByteUtils.sha256(image);
        chunkSize = TransferSizeUtil.computeChunkSize(image.length);
        connect();
    }

    private byte[] readImage() throws IOException {
        InputStream input = useBuiltinBin ? getAssets().open(binPath) : new FileInputStream(binPath);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    /**
     * The start command goes out once the link is up (onConnectionChanged).
     */
    protected void startTransfer() {
        transferRequested = true;
        if (linkUp) {
            sendStart();
        }
    }

    protected void onConnectionChanged(final boolean connected) {
        post(() -> {
            linkUp = connected;
            if (!connected) {
                fail(false);
            } else if (transferRequested) {
                sendStart();
            }
        });
    }

    protected void onDataReceived(final byte[] data) {
        post(() -> receive(data));
    }

    /**
     * Sends data in packets of at most getMtuSize() bytes, one after the other: LE goes on from
     * onWriteComplete through writeData(pendingData), a classic write is complete at once.
     */
    protected void writeData(final byte[] data) {
        if (data != null) {
            post(() -> sendPacket(data));
        }
    }

    protected void onWriteComplete() {
        failCount = 0;
        waitingAck = false;
    }

    protected void onOtaStart() {
        log("dev", "ota start, " + image.length + " bytes");
    }

    /**
     * The headset answered command error with status errorDesc.
     */
    protected void onError(int error, int errorDesc) {
        log("dev", "headset error, command " + error + " status " + errorDesc);
    }

    /**
     * The stored values are kept for a resume, unless the headset refused the whole image.
     */
    protected void onOtaFailed(boolean verificationFailed) {
        if (verificationFailed) {
            saveBinSha(getApplication(), null);
            saveRandomCode(getApplication(), null);
        }
        disconnect();
    }

    protected void onOtaOver() {
        saveBinSha(getApplication(), null);
        saveRandomCode(getApplication(), null);
        disconnect();
    }

    private void post(Runnable runnable) {
        Handler handler = this.handler;
        if (handler != null && !destroyed) {
            handler.post(runnable);
        }
    }

    private boolean handleMessage(Message msg) {
        if (msg.what == MSG_LINK_ERROR) {
            fail(false);
        } else if (msg.what == MSG_RESEND && waitingAck) {
            sendPacket(pendingData);
        }
        return true;
    }

    private void fail(boolean verificationFailed) {
        if (!finished) {
            finished = true;
            onOtaFailed(verificationFailed);
        }
    }

    private void sendPacket(byte[] data) {
        if (destroyed || finished) {
            return;
        }
        int size = Math.min(Math.max(getMtuSize(), MIN_PACKET_SIZE), data.length);
        pendingData = size < data.length ? ByteUtils.copyRange(data, size, data.length - size) : null;
        if (handleData(ByteUtils.copyRange(data, 0, size))) {
            if (!isLeMode()) {
                writeData(pendingData);
            }
        } else if (isLeMode() && failCount < MAX_FAIL_COUNT) {
            waitingAck = true;
            pendingData = data;
            sendDelayed(MSG_RESEND, 500);
        } else {
            fail(false);
        }
    }

    private void sendFrame(int command, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(3 + payload.length);
        frame.put((byte) command).putShort((short) payload.length).put(payload);
        writeData(frame.array());
    }

    /**
     * Hands back the stored random code when this image was started before.
     */
    private void sendStart() {
        if (finished) {
            return;
        }
        byte[] magic = magicCode != null ? magicCode : new byte[0];
        byte[] code = null;
        if (ByteUtils.arrayEquals(getBinSha(getApplication()), imageSha)) {
            code = getRandomCode(getApplication());
        }
        ByteBuffer payload = ByteBuffer.allocate(magic.length + 8 + (code != null ? code.length : 0));
        payload.put(magic).putInt(image.length).putInt((int) ByteUtils.crc32(image, 0, image.length));
        if (code != null) {
            payload.put(code);
        }
        offset = 0;
        segmentRetries = 0;
        onOtaStart();
        sendFrame(CMD_START, payload.array());
    }

    private void sendNext() {
        if (offset < image.length) {
            int length = Math.min(chunkSize, image.length - offset);
            ByteBuffer payload = ByteBuffer.allocate(8 + length);
            payload.putInt(offset).putInt((int) ByteUtils.crc32(image, offset, length)).put(image, offset, length);
            sendFrame(CMD_SEGMENT, payload.array());
        } else {
            sendFrame(CMD_CHECK, imageSha);
        }
    }

    private void receive(byte[] data) {
        byte[] joined = new byte[received.length + data.length];
        System.arraycopy(received, 0, joined, 0, received.length);
        System.arraycopy(data, 0, joined, received.length, data.length);
        received = joined;
        while (received.length >= 3) {
            int length = ((received[1] & 0xFF) << 8) | (received[2] & 0xFF);
            if (received.length < 3 + length) {
                return;
            }
            ByteBuffer payload = ByteBuffer.wrap(received, 3, length);
            int command = received[0] & 0xFF;
            received = ByteUtils.copyRange(received, 3 + length, received.length - 3 - length);
            try {
                if (!finished) {
                    handleReply(command, payload);
                }
            } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
                // A reply too short, or an offset outside the image.
                log("dev", "bad reply " + command + " " + e);
                fail(false);
            }
        }
    }

    private void handleReply(int command, ByteBuffer payload) {
        int status = payload.get();
        if (status != 0) {
            onError(command, status);
        }
        switch (command) {
            case 0x80 | CMD_START:
                if (status != 0) {
                    fail(false);
                    return;
                }
                byte[] code = new byte[RANDOM_CODE_SIZE];
                payload.get(code);
                offset = payload.getInt();
                saveBinSha(getApplication(), imageSha);
                saveRandomCode(getApplication(), code);
                onProgress((int) (offset * 100L / image.length));
                sendNext();
                break;
            case 0x80 | CMD_SEGMENT:
                // The headset says which offset it holds; a refused segment is sent again.
                offset = payload.getInt();
                if (status == 0) {
                    segmentRetries = 0;
                    onProgress((int) (offset * 100L / image.length));
                } else if (++segmentRetries > MAX_SEGMENT_RETRIES) {
                    fail(false);
                    return;
                }
                sendNext();
                break;
            case 0x80 | CMD_CHECK:
                if (status == 0) {
                    finished = true;
                    onOtaOver();
                } else {
                    fail(true);
                }
                break;
            default:
                break;
        }
    }
}
