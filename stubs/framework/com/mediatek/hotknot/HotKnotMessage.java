// Stand-in for the vendor HotKnot SDK (com.mediatek.hotknot.HotKnotMessage); called members only.
// A message the adapter hands to the peer: a MIME type and its bytes.
package com.mediatek.hotknot;

public class HotKnotMessage {
    private final String mMimeType;
    private final byte[] mData;

    public HotKnotMessage(String mimeType, byte[] data) {
        mMimeType = mimeType;
        mData = data;
    }

    /** The bytes the peer receives. */
    public byte[] getData() {
        return mData;
    }
}
