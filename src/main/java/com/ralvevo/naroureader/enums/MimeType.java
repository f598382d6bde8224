/*
 * MIME type constants, each exposing its media-type string, such as "text/plain", in value.
 */
package com.ralvevo.naroureader.enums;

public enum MimeType {

    Any("*/*"),
    ApplicationOctetStream("application/octet-stream"),
    ApplicationZip("application/zip"),
    ApplicationPdf("application/pdf"),
    TextPlain("text/plain"),
    TextHtml("text/html");

    public final String value;

    MimeType(String v) {
        value = v;
    }
}
