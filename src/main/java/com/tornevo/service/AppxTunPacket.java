/*
 * Pairs a packet buffer with the count of its valid bytes.
 */
package com.tornevo.service;

/*
 * IP专用类
 */
public class AppxTunPacket
{
	int			length;
	byte[]	packet;
	
	public AppxTunPacket(byte[] raw, int length)
	{
		this.length = length;
		this.packet = raw;
	}
}
