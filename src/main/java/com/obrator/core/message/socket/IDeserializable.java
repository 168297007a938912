/*
 * Contract for messages that fill their own fields by reading a Netty ByteBuf.
 */
package com.obrator.core.message.socket;

import io.netty.buffer.ByteBuf;

public interface IDeserializable {

	void deserialize(ByteBuf in) throws Exception;
	
}
