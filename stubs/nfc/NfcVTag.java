// Stand-in for an NFC-V (ISO 15693) tag in the reader's field, which no machine here has and
// Robolectric does not make: a Tag whose service answers Read and Write Single Block from blocks.
package nfc;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;

public class NfcVTag {
    public final Tag tag;
    public final byte[][] blocks;

    public NfcVTag(byte[] id, byte[][] blocks) {
        this.blocks = blocks;
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> method.getName().equals("transceive") ? answer((byte[]) args[1]) : true);
        tag = new Tag(id, new int[]{TagTechnology.NFC_V}, new Bundle[]{new Bundle()}, 0, 0, service);
        // Robolectric's connect() leaves the tag unmarked, so the tag counts as connected from the start.
        tag.setConnectedTechnology(TagTechnology.NFC_V);
    }

    private TransceiveResult answer(byte[] cmd) {
        int block = cmd[2] & 0xFF;
        byte[] response = null;
        if (block < blocks.length && cmd[1] == 0x20) {
            response = new byte[5];
            System.arraycopy(blocks[block], 0, response, 1, 4);
        } else if (block < blocks.length && cmd[1] == 0x21) {
            System.arraycopy(cmd, 3, blocks[block], 0, cmd.length - 3);
            response = new byte[1];
        }
        // A real tag answers a block it lacks with an error-flag response; here transceive fails
        // instead.
        return new TransceiveResult(response == null ? TransceiveResult.RESULT_FAILURE : TransceiveResult.RESULT_SUCCESS, response);
    }
}
