package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.TliAttribute;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 
 * 
 * An interface representing a TLI message. A TLI message is a
 * container of TLI attributes, which are encoded as blocks of 
 * data delimited by type and length fields.
 * 
 *
 */
public interface TliMessage
{

    /**
     * Get the type of the TLI message
     * 
     * @return the TLI message type
     */
    public int getType();
    
    /** 
     * Set the type of the TLI message
     * 
     * @param type the TLI message type field type
     */
    public void setType(int type);
    
    /**
     * Get the TLI message protocol version
     * 
     * @return the version field of the TLI message
     */
    int getVersion();

    /**
     * Set the TLI message version field	
     * 
     * @param version the TLI message version field
     */
    void setVersion(int version);

    /**
     * Get the TLI message size
     * 
     * @return the TLI message size
     */
    public int getSize();

    /**
     * Get the TLI message length
     * 
     * @return the length field of the TLI message
     */
    public int getLength();

    /**
     * Get the list of TLI attributes contained in the TLI message
     * 
     * @return the list of TLI attributes contained in the TLI message
     */
    public List getAttributes();

    /**
     * Add a TLI attribute to the message
     * 
     * @param attr the TLI attribute to add
     */
    public void addAttribute(TliAttribute attr);

    /**
     * Set a TLI message attribute type and value
     * 
     * @param type the type of the TLI attribute
     * @param value the value of the TLI attribute
     */
    public void setAttribute(int type, byte[] value);
    
    /**
     * Create a ByteBuffer using the message data 
     * @return a ByteBuffer with the message data, ready to write to a channel
     */
    public ByteBuffer toByteBuffer();

}
