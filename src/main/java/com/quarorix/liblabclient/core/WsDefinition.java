package com.quarorix.liblabclient.core;

/**
 * Marker interface for the lab web-service clients (implemented by ApiClient).
 */
public interface WsDefinition {
}
