/*
 * Holds the resource, action, optional query and data for one tunnel call, and tunnel requires the
 * resource and action to be non-null.
 */
package com.ca.siteminder.sdk.agentapi.services;

public class TunnelRequest
{
	private String resource = null;
	
	private String action = null;
	
	private String query = null;
	
	private byte[] data = null;
	
	public TunnelRequest( String resource , String action , String query , byte[] data )
	{
		this.resource = resource;
		this.action = action;
		this.query = query;
		this.data = data;
	}

	/**
	 * @return the resource
	 */
	public String getResource( )
	{
		return resource;
	}

	/**
	 * @return the action
	 */
	public String getAction( )
	{
		return action;
	}

	/**
	 * @return the query
	 */
	public String getQuery( )
	{
		return query;
	}

	/**
	 * @return the data
	 */
	public byte[] getData( ) {
		return data;
	}
	
	/**
	 * tunnel calls this to swap null or empty data for a one-byte zero array, and the array itself
	 * is stored rather than a copy.
	 */
	public void setData(byte[] newData) {
		data = newData;
	}
}
