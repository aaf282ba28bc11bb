/*
 * Manages one outgoing RFCOMM connection to a Bluetooth device and passes received bytes to
 * registered listeners. connect marks the client as connecting and starts a ConnectThread, which
 * opens the socket, wraps its streams in a ConnectedThread, reports connected, then runs that
 * reader on its own thread. The reader loop hands each chunk it reads to listeners, while write
 * sends bytes straight to the output stream. A read error, end of stream, write error or
 * disconnect call closes the socket and resets socket, reader and state. Listener calls and state
 * transitions happen under lock.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import bt.callback.StateListener;
import app.bluetooth.util.ByteUtils;
import app.bluetooth.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothClient {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String tag = BluetoothClient.class.getSimpleName();

    private BluetoothSocket socket;

    private ConnectedThread connectedThread;

    private static final int STATE_DISCONNECTED = 0;

    private static final int STATE_CONNECTING = 1;

    private static final int STATE_CONNECTED = 2;

    /**
     * Moves to connecting in connect, to connected only through setConnectedState(true), and back
     * to disconnected only through setConnectedState(false).
     */
    private int state = STATE_DISCONNECTED;

    private final Object lock = new Object();

    private List<StateListener> listeners = new ArrayList<>();

    public BluetoothClient() {
        this.listeners = new ArrayList<>();
    }

    /**
     * close socket
     */
    private void closeSocket() {
        try {
            // Reads the field once into a local so a concurrent reset to null cannot happen
            // between the null check and close.
            BluetoothSocket socket = this.socket;
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs even when close throws, so state is reset either way.
        setConnectedState(false);
    }

    /**
     * set connection state
     *
     * @param connected true means socket connected, false means socket disconnected
     */
    private void setConnectedState(boolean connected) {
        synchronized (lock) {
            // Each branch acts only on a real change, so repeated calls are no-ops. If the reader
            // and a writer both fail, only the first closeSocket notifies listeners with false.
            // The connected branch notifies before setting state; the disconnected branch clears
            // the fields first.
            if (connected && this.state != STATE_CONNECTED) {
                for (StateListener listener : listeners) {
                    listener.onConnectionStateChanged(true);
                }

                this.state = STATE_CONNECTED;
            } else if (!connected && this.state != STATE_DISCONNECTED) {
                this.socket = null;
                this.connectedThread = null;
                this.state = STATE_DISCONNECTED;

                for (StateListener listener : listeners) {
                    listener.onConnectionStateChanged(false);
                }
            }
        }
    }

    /**
     * dispatch recv data for user listeners
     *
     * @param data recv data
     */
    private void dispatchData(byte[] data) {
        // Runs on the reader thread while holding lock, so addListener and state changes wait
        // until every listener returns.
        synchronized (lock) {
            for (StateListener listener : listeners) {
                listener.onDataReceived(data);
            }
        }
    }

    /**
     * add connection state listener
     *
     * @param listener add connection and recv data listener
     */
    public void addListener(StateListener listener) {
        synchronized (lock) {
            // A listener already in the list, by equals, is not added twice.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * connect to a bluetooth device
     *
     * @param device bluetooth
     */
    public boolean connect(BluetoothDevice device) {
        // A true result means an attempt has started, not that it succeeded; the outcome reaches
        // listeners through onConnectionStateChanged.
        if (state == STATE_CONNECTING || state == STATE_CONNECTED) {
            return false;
        }

        state = STATE_CONNECTING;
        new Thread(new ConnectThread(device)).start();
        return true;
    }

    /**
     * disconnect bluetooth connect
     */
    public void disconnect() {
        try {
            BluetoothSocket socket = this.socket;
            if (socket != null) {
                socket.close();
            }

            // Reached only when close succeeds or no socket exists.
            setConnectedState(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * write some data
     *
     * @param buffer to write
     * @return is success
     */
    public boolean write(byte[] buffer) {
        ConnectedThread connectedThread = this.connectedThread;
        // Gives false when no reader exists, meaning no connection is active.
        return connectedThread != null && connectedThread.write(buffer);
    }


    private class ConnectThread implements Runnable {
        private final BluetoothDevice device;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            try {
                state = STATE_CONNECTING;
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks this background thread until the link is up or connect throws.
                socket.connect();
                connectedThread = new ConnectedThread(socket.getInputStream(), socket.getOutputStream());
                // Reports connected before the reader starts, so listeners see true before any
                // data.
                setConnectedState(true);
                new Thread(connectedThread).start();
            } catch (IOException e) {
                e.printStackTrace();
                // State is connecting here, not disconnected, so listeners get false even though
                // they never got true.
                closeSocket();
            }
        }
    }

    private class ConnectedThread implements Runnable {

        private final InputStream input;
        private final OutputStream output;

        ConnectedThread(InputStream input, OutputStream output) {
            this.input = input;
            this.output = output;
        }


        boolean write(byte[] buffer) {
            try {
                output.write(buffer);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write tears down the whole connection, not just this call.
                closeSocket();
                return false;
            }
        }

        @Override
        public void run() {
            try {
                // One buffer is reused for every read; a single read yields at most 1024 * 1024
                // bytes.
                byte[] buffer = new byte[1024 * 1024];
                Logger.warn("xjp", "connected thread run");
                while (true) {
                    int length = input.read(buffer);
                    // read returns -1 at end of stream; throwing sends this case through the same
                    // teardown as an I/O error.
                    if (length < 0) {
                        throw new IOException("stream closed by the remote side");
                    }
                    // The range 0 to length keeps only the bytes this read filled, so a 20-byte
                    // read dispatches 20 bytes.
                    byte[] recv = ByteUtils.copyRange(buffer, 0, length);
                    dispatchData(recv);
                }
            } catch (IOException e) {
                e.printStackTrace();

                closeSocket();
            } finally {
                // Closes the input whichever way the loop ends.
                try {
                    if (input != null) {
                        input.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
