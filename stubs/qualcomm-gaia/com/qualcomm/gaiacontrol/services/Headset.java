// Stand-in for the headset behind the Qualcomm GAIA library's services (no device here): it takes
// the link, acknowledges GAIA packets and takes firmware upgrades, answering through its service.
package com.qualcomm.gaiacontrol.services;

import static com.qualcomm.gaiacontrol.services.BluetoothService.*;

import android.os.SystemClock;

import com.qualcomm.libraries.gaia.packets.GaiaPacket;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class Headset {
    private static final int ACK = 0x8000, CHUNK = 128;
    private static final long DELAY = 100;

    private final BluetoothService service;
    private final Runnable takeChunk = this::takeChunk;
    /** The upgrade file being taken; null when no upgrade runs. */
    private byte[] image;
    private int taken, awaited;
    private long started;

    Headset(BluetoothService service) {
        this.service = service;
    }

    void connect() {
        service.report(MESSAGE_STATE, 0, STATE_CONNECTED, DELAY);
        service.report(MESSAGE_GAIA_READY, 0, null, 2 * DELAY);
    }

    /** Acknowledges a packet: status 0x00 then the request's payload. Bytes that are no packet are ignored. */
    void receive(byte[] bytes) {
        GaiaPacket request;
        try {
            request = service.packet(bytes);
        } catch (IllegalArgumentException e) {
            return;
        }
        byte[] payload = new byte[request.getPayload().length + 1];
        System.arraycopy(request.getPayload(), 0, payload, 1, payload.length - 1);
        GaiaPacket answer = service.packet(request.getVendorId(), request.getCommand() | ACK, payload);
        service.report(MESSAGE_GAIA_PACKET, 0, answer.getBytes(), DELAY);
    }

    boolean isUpgrading() {
        return image != null;
    }

    void upgrade(File file) {
        try {
            image = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            image = new byte[0];
        }
        if (image.length == 0) {
            end(MESSAGE_UPGRADE_ABORTED, UPGRADE_ERROR_FILE, "No upgrade image in " + file);
            return;
        }
        taken = 0;
        started = SystemClock.uptimeMillis();
        // One chunk every DELAY ms.
        for (int chunk = 1; chunk <= (image.length + CHUNK - 1) / CHUNK; chunk++) {
            service.main.postDelayed(takeChunk, chunk * DELAY);
        }
    }

    /** Takes the next chunk and reports the progress and the time left at the rate so far. */
    private void takeChunk() {
        taken = Math.min(taken + CHUNK, image.length);
        long secondsLeft = (SystemClock.uptimeMillis() - started) * (image.length - taken) / taken / 1000;
        service.report(MESSAGE_UPGRADE_PROGRESS, (int) secondsLeft, taken * 100.0 / image.length, 0);
        if (taken == image.length) {
            ask(CONFIRMATION_TRANSFER_COMPLETE);
        }
    }

    private void ask(int confirmationType) {
        awaited = confirmationType;
        service.report(MESSAGE_UPGRADE_CONFIRMATION, confirmationType, null, 0);
    }

    /** Only the confirmation asked for counts. */
    void confirm(int confirmationType, boolean confirm) {
        if (image == null || confirmationType != awaited) {
            return;
        }
        if (!confirm) {
            end(MESSAGE_UPGRADE_ABORTED, UPGRADE_ERROR_REFUSED, "Confirmation refused");
        } else if (confirmationType == CONFIRMATION_TRANSFER_COMPLETE) {
            ask(CONFIRMATION_COMMIT);
        } else {
            end(MESSAGE_UPGRADE_FINISHED, 0, null);
        }
    }

    void abort(int errorCode, String message) {
        if (image != null) {
            end(MESSAGE_UPGRADE_ABORTED, errorCode, message);
        }
    }

    private void end(int what, int errorCode, String message) {
        service.main.removeCallbacks(takeChunk);
        image = null;
        awaited = 0;
        service.report(what, errorCode, message, DELAY);
    }
}
