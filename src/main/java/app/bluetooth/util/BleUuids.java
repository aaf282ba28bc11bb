package app.bluetooth.util;

import java.util.UUID;

/**
 * GATT identifiers of the OTA service, and the magic code that opens a transfer (see OtaService).
 */
public class BleUuids {

    public static final UUID SERVICE_UUID = UUID.fromString("c999df0b-8b88-4f15-b93e-9b6ec50e14dd");

    /**
     * The app writes its frames here.
     */
    public static final UUID WRITE_UUID = UUID.fromString("c999df0c-8b88-4f15-b93e-9b6ec50e14dd");

    /**
     * The headset notifies its replies here.
     */
    public static final UUID NOTIFY_UUID = UUID.fromString("c999df0d-8b88-4f15-b93e-9b6ec50e14dd");

    /**
     * Leads the start command; the headset answers no other.
     */
    public static final byte[] MAGIC_CODE = {(byte) 0x5A, (byte) 0xC3, (byte) 0x3C, (byte) 0xA5};
}
