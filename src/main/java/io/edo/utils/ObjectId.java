package io.edo.utils;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new unique id in the 12-byte form of the server's "_id" fields: 4 bytes of seconds since the
 * epoch, 5 random bytes fixed for the process, then a 3-byte counter. toString gives the 24 hex
 * digits, so the ids of a later second sort after those of an earlier one.
 */
public class ObjectId {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] PROCESS_BYTES = new byte[5];
    private static final AtomicInteger COUNTER = new AtomicInteger(RANDOM.nextInt());

    static {
        RANDOM.nextBytes(PROCESS_BYTES);
    }

    private final byte[] bytes = new byte[12];

    public ObjectId() {
        int seconds = (int) (System.currentTimeMillis() / 1000);
        int counter = COUNTER.getAndIncrement() & 0xffffff;
        bytes[0] = (byte) (seconds >>> 24);
        bytes[1] = (byte) (seconds >>> 16);
        bytes[2] = (byte) (seconds >>> 8);
        bytes[3] = (byte) seconds;
        System.arraycopy(PROCESS_BYTES, 0, bytes, 4, 5);
        bytes[9] = (byte) (counter >>> 16);
        bytes[10] = (byte) (counter >>> 8);
        bytes[11] = (byte) counter;
    }

    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder(24);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
