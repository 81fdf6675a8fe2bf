// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.utils.Uuid16: a short random unique id.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid16 {
    private final String value;

    private Uuid16(String value) {
        this.value = value;
    }

    public static Uuid16 create() {
        UUID u = UUID.randomUUID();
        String s = Long.toString(u.getMostSignificantBits() ^ u.getLeastSignificantBits(), 36).replace("-", "");
        return new Uuid16((s + "0000000000000000").substring(0, 16));
    }

    @Override
    public String toString() {
        return value;
    }
}
