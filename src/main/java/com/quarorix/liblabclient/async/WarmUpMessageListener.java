/*
 * Base listener for device warm-up messages. deserialize maps each JSON body to a DeviceInitPeriod
 * with a Jackson mapper held by the listener, and subclasses supply onMessage.
 */
package com.quarorix.liblabclient.async;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarorix.liblabclient.domain.DeviceInitPeriod;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WarmUpMessageListener implements StompMessenger.StompMessageListener<DeviceInitPeriod> {

    /**
     * JSON mapper
     */
    private ObjectMapper mapper = new ObjectMapper();
    
    @Override
    public DeviceInitPeriod deserialize(String content) {
        try {
            return mapper.readValue(content, DeviceInitPeriod.class);
        } catch (IOException e) {
            // This will be logged by the caller 
            Logger.getLogger("WarmUpMessageListener").log(Level.SEVERE, "Error deserializing", e);
            // The exception is made unchecked so it can leave deserialize, and onMessage is then
            // not called for this message.
            throw new RuntimeException(e);
        }
    }

}
