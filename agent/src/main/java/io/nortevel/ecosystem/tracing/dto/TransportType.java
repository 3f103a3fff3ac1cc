/*
 * Connection kinds used by client and server payloads. @JsonValue makes Jackson write each
 * constant as its label, e.g. MYSQL as "mysql".
 */
package io.nortevel.ecosystem.tracing.dto;

import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonValue;

public enum TransportType {
    HTTP("http"), REDIS("redis"),  SQLITE("sqlite"), MONGO("mongo"), MYSQL("mysql"), POSTGRES("postgres");

    private final String typeValue;

    TransportType(String typeValue) {
        this.typeValue = typeValue;
    }

    @JsonValue
    @Override
    public String toString() {
        return typeValue;
    }
}
