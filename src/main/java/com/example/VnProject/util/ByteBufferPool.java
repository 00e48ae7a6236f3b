/*
 * Each acquire allocates a new heap buffer of VnetClass.BUFFER_SIZE; nothing is kept or reused.
 */
package com.example.VnProject.util;

import com.example.VnProject.VnetClass;

import java.nio.ByteBuffer;

/**
 * Buffers for packets read from or written to the tun device. They are heap buffers because
 * VPNRunnable hands their array() to the native engine.
 */
public class ByteBufferPool {
    public static ByteBuffer acquire() {
        return ByteBuffer.allocate(VnetClass.BUFFER_SIZE);
    }
}
