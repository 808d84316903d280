/*
 * Gives each thread its own heap ByteBuffer of SMALL_BUFFER_SIZE bytes, made on that thread's
 * first get, and reports limits kept 512 bytes below each buffer size.
 */
package com.ca.siteminder.sdk.agentapi.tli;

import java.nio.ByteBuffer;

public class ThreadLocalBuffer extends ThreadLocal
{
    static final int SMALL_BUFFER_SIZE = 32784;
    static final int LARGE_BUFFER_SIZE = 134217744;
    
    @Override
    protected Object initialValue()
    {
        return ByteBuffer.allocate(SMALL_BUFFER_SIZE);
    }

    public static int getMaxBufferSize() 
    {
           // 512 bytes below the large buffer size
           return LARGE_BUFFER_SIZE - 512;
    }

    public static int getSmallBufferLimit() 
    {
             // With 32784 bytes, this yields 32272.
             return SMALL_BUFFER_SIZE - 512;
    }

}
