package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.TliAttribute;
import com.ca.siteminder.sdk.agentapi.Util;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A message made of a 20-byte header followed by attributes; the layouts read by the constructor
 * and written by toByteBuffer are given at each step.
 */
public class TliPacket implements SmAgentApiConstants, TliMessage
{
    private static final String CLASS_NAME = "SmAgentTliPacket";

    /**
     * Every decoded attribute carries a fixed 64-byte OID field, which is consumed in full even
     * when empty.
     */
    private static final int OID_BUFFER_SIZE = 64;
    private static final int INT_SIZE = 4; //an integer takes 4 bytes in data size

    // network packet layout
    private static final int HEADER_TYPE_OFFSET = 0;  // 1 byte
    /**
     * Bytes 1 to 3 and 16 to 19 of the 20-byte header are neither read nor written by this class.
     */
    private static final int HEADER_VERSION_OFFSET = 4; // 4 bytes
    private static final int HEADER_SIZE_OFFSET = 8; // 4 bytes
    private static final int HEADER_COUNT_OFFSET = 12; // 4 bytes
    private static final int HEADER_LENGTH = 20; // length of the fixed header portion
    /**
     * One buffer per thread, shared by all packets on that thread; see toByteBuffer for what this
     * means for the returned buffer.
     */
    private static ThreadLocalBuffer bufferPool = new ThreadLocalBuffer();

    private int type = 0;

    private static final int DEFAULT_VERSION = 1280;
    private int version = DEFAULT_VERSION;
    /** size keeps track of the all the possible attribute sizes */
    private int m_size = 0;
    /** list keeps track of all the attributes in the packet */
    private List<TliAttribute> attributes = null;

    public TliPacket()
    {
        //do nothing
    }
    
    /**
     * Constructor for this class using the buffer to initialize.  Buffers that are null or
     * shorter than the header leave the packet empty.
     * @param bval - buffer holding the packet
     */
    public TliPacket(ByteBuffer bval)
    {
        

        // Check for valid size.
        if (bval == null || bval.array() == null || bval.array().length < HEADER_LENGTH){
            // A buffer shorter than the header leaves type 0, version 1280 and no attributes.
            return;
        }

        // get returns a signed byte, so a type byte of 200 comes back as -56.
        this.type = bval.get(HEADER_TYPE_OFFSET);
        this.version = bval.getInt(HEADER_VERSION_OFFSET);
        int size = bval.getInt(HEADER_SIZE_OFFSET);
        // The count field caps how many attributes are read. The size field stops reading once the
        // position reaches it, but it is checked only before each attribute.
        int count = bval.getInt(HEADER_COUNT_OFFSET);

        // starts decoding attributes if any
        bval.position(HEADER_LENGTH);
        int i=0;

        // Decoded attribute layout: id, format and status (4 bytes each), a 64-byte OID, a 4-byte
        // value length, then the value. A buffer that ends before the length field throws
        // BufferUnderflowException.
        while (bval.hasRemaining() && bval.position() < size && i < count) {
            int id = bval.getInt();
            int format = bval.getInt();
            int status = bval.getInt();
            byte[] oidbuffer = new byte[OID_BUFFER_SIZE];
            bval.get(oidbuffer);
            String attrOid = null;
            // A zero first byte means no OID, and attrOid stays null.
            if(oidbuffer[0]!=0)
            {
                try
                {
                    attrOid = new String(oidbuffer, "UTF-8");
                    // trim runs only when the last byte is zero and strips the zero padding: "abc"
                    // followed by 61 zero bytes becomes "abc". A full 64-byte OID is kept as it
                    // is.
                    if (oidbuffer[OID_BUFFER_SIZE - 1] == 0) {
                        attrOid =  attrOid.trim();
                        if (Util.isLogEnabled()) {
                            Util.display(4,
                                    CLASS_NAME, "ctor", "Trimmed OID string: result = " + attrOid); 
                                                     
                        }
                    }
                }
                catch(UnsupportedEncodingException e) {
                    attrOid = null;
                }
            }
            int valueLength = bval.getInt();
            // Rejecting a negative or oversized length here prevents a NegativeArraySizeException
            // or a huge allocation caused by a bad length field.
            if (valueLength < 0 || valueLength > bval.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] value = new byte[valueLength];
            if(valueLength>0){
                bval.get(value);
            }
            if (attributes == null) {
                attributes = new ArrayList<TliAttribute>();
            }
            attributes.add(new TliAttribute(id, format, status, attrOid, value));
            i++;
        }
        // Here m_size includes the 20-byte header, unlike packets built with addAttribute.
        m_size = bval.position();
    }

    /**
     * Gets the value of type - the type value of the packet
     * @return the value of the type - value of the packet
     */
    @Override
    public int getType()
    {
        return type;
    }

    /**
     * @param type - value of the packet
     */
    @Override
    public void setType(int type)
    {
        this.type = type;
    }
    
    /**
     * Gets the value of version - the version value of the packet
     * @return the value of the version - version of the packet
     */
    @Override
    public int getVersion()
    {
        return version;
    }

    /**
     * @param version - value of the packet
     */
    @Override
    public void setVersion(int version)
    {
        this.version = version;
    }
    
    /**
     * Returns m_size, whose meaning depends on how the packet was built (see the constructor and
     * addAttribute).
     */
    @Override
    public int getSize()
    {
        return m_size;
    }
    
    /**
     * Get the number of attributes in this packet.
     * @return Integer value representing the number of attributes.
     */
    @Override
    public int getLength()
    {
        return ((attributes != null) ? (attributes.size()) : 0);
    }

    /**
     * Get the list of attributes in the packet
     * @return List<TliAttribute> attributes - array list of attributes
     */
    @Override
    public List<TliAttribute> getAttributes()
    {
        // Returns null rather than an empty list until an attribute is added. The field itself is
        // returned, so changes to the list change the packet.
        return attributes;
    }

    /**
     * Adds the provided attribute to the packet; attributes without a value are ignored.
     * <p>
     * @param attr - attribute
     */
    @Override
    public void addAttribute(TliAttribute attr)
    {
        if (attr==null || attr.getValue()==null) {
            return;
        }
        // add to attribute list.
        if (attributes == null) {
            attributes = new ArrayList<TliAttribute>();
        }
        attributes.add(attr);

        // Counts 4 bytes for the id, 4 for the length and the value bytes, but not the header.
        // Values of 10 and 3 bytes give 18 + 11 = 29.
        m_size += attr.getValue().length + 8;        
    }
    
    @Override
    public void setAttribute(int attr, byte[] value) {
        this.addAttribute(new TliAttribute(attr, value)); 
    }

    /**
     * Returns a buffer that contains the header and the attributes - id, value length, and value.
     * If the packet size is at most the small buffer limit, it gets the buffer from buffer pool - thread local buffer; 
     * otherwise, it creates new buffer. 
     * @return ByteBuffer that contains the header and the attributes
     * in the underlying buffer
     */
  
  
    @Override
    public ByteBuffer toByteBuffer()
    {
       ByteBuffer bval = null;
       // At or below 32272 bytes, the thread's pooled buffer is reused; the total of at most 32292
       // bytes fits in its 32784. The next such call on this thread overwrites the returned
       // buffer, so it must be consumed first.
       if (m_size <= ThreadLocalBuffer.getSmallBufferLimit()) { 
            bval = (ByteBuffer)bufferPool.get();
            // clear resets position and limit but leaves the old bytes in place, including header
            // bytes this class never writes.
            bval.clear();
       } else {
            // Create the buffer to encode the packet
            bval = ByteBuffer.allocate(m_size + HEADER_LENGTH);
       }
       // sets the type, version, and number of attributes
       bval.put(HEADER_TYPE_OFFSET, (byte) type);
       bval.putInt(HEADER_VERSION_OFFSET, this.version);
       bval.putInt(HEADER_COUNT_OFFSET, this.getLength());

       // adds the attribute(s)
       bval.position(HEADER_LENGTH);
       if (attributes != null) {

           for (int i = 0; i < attributes.size(); i++) {
               TliAttribute attribute = attributes.get(i);
                if (attribute != null) {
                byte[] value = attribute.getValue();
                // Encoded attribute layout: id and value length (4 bytes each), then the value;
                // format, status and OID are not written.
                bval.putInt(attribute.getId());
                bval.putInt(value.length);
                bval.put(value);
               }
           }
       }
       
       // The size field is written last because only now is the total known. It includes the
       // header: one 10-byte value gives 20 + 4 + 4 + 10 = 38.
       bval.putInt(HEADER_SIZE_OFFSET, bval.position());
       // Sets the limit to the encoded size and the position to 0, ready for writing to a channel.
       bval.flip();
       
       return bval;

    }
}
