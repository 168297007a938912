/*
 * Contract for messages that write their own fields into a Netty ByteBuf.
 */
package com.obrator.core.message.socket;

import io.netty.buffer.ByteBuf;

public interface ISerializable {
	
	void serialize(ByteBuf out) throws Exception;
	
}
