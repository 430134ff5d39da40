package br.com.quabelix.signcertificatedesktop.websocket.model;

/**
 * Position reported by the signing web page, handed on unchanged to the backend.
 */
public class Geolocation {
    private Double latitude;
    private Double longitude;
}
