/*
 * Base listener for the deprecated per-user data queue. deserialize maps each JSON body to a
 * DatapointStrip with a Jackson mapper owned by this listener, and subclasses supply onMessage.
 */
package com.quarorix.liblabclient.async;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarorix.liblabclient.domain.DatapointStrip;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DatapointMessageListener implements StompMessenger.StompMessageListener<DatapointStrip> {
    
    /**
     * JSON mapper
     */
    private ObjectMapper mapper = new ObjectMapper();
    
    @Override
    public DatapointStrip deserialize(String content) {
        try {
            return mapper.readValue(content, DatapointStrip.class);
        } catch (IOException e) {
            // This will be logged by the caller 
            Logger.getLogger("DatapointMessageListener").log(Level.SEVERE, "Error deserializing", e);
            // The exception is made unchecked so it can leave deserialize; StompMessenger's
            // handler then skips onMessage for that frame.
            throw new RuntimeException(e);
        }
    }
}
