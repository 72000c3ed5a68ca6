/*
 * Base listener for attribute-change messages. deserialize maps each JSON body to an Attribute
 * with a Jackson mapper owned by the listener, and subclasses supply onMessage.
 */
package com.quarorix.liblabclient.async;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarorix.liblabclient.domain.Attribute;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AttributeMessageListener implements StompMessenger.StompMessageListener<Attribute> {

	/**
	 * JSON mapper
	 */
	private ObjectMapper mapper = new ObjectMapper();

	@Override
	public Attribute deserialize(String content) {
		try {
			return mapper.readValue(content, Attribute.class);
		} catch (IOException e) {
			// This will be logged by the caller
			Logger.getLogger("AttributeMessageListener").log(Level.SEVERE, "Error deserializing", e);
			// The exception is made unchecked so it can leave deserialize; onMessage is then not
			// called for this message.
			throw new RuntimeException(e);
		}
	}
}
