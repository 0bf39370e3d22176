// Host stand-in for the device's "NvRAMAgent" service: keeps NvRAM files by number in memory.
// A file never written reads as a zeroed record, as an erased NvRAM file does on the device.
package com.velrolia.midtest.host;

import com.velrolia.midtest.NvRAMAgent;
import java.util.HashMap;
import java.util.Map;

public class NvRAMAgentService extends NvRAMAgent.Stub {
    /** Size of a record on the device (the product-info file is 1024 bytes). */
    public static final int RECORD_SIZE = 1024;

    private final Map<Integer, byte[]> files = new HashMap<>();

    @Override
    public synchronized byte[] readFile(int file_lid) {
        byte[] data = files.get(file_lid);
        return data == null ? new byte[RECORD_SIZE] : data.clone();
    }

    @Override
    public synchronized int writeFile(int file_lid, byte[] buff) {
        files.put(file_lid, buff.clone());
        return buff.length;
    }
}
