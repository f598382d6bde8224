/*
 * Offers one static hook that registers no extensions; instances cannot be created.
 */
package com.ralvevo.naroureader.nrspb;

import com.google.protobuf.ExtensionRegistryLite;

public final class NRSPB {
    private NRSPB() {}
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }
}
