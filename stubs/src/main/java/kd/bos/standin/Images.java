// Stand-in internal: the image system's state: the image number of each bill that has an image.
package kd.bos.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Images {
    private static final Map<String, String> IMAGE_NOS = new ConcurrentHashMap<>();

    /** Gives the bill an image (imageNo null: takes it away). */
    public static void put(Object billId, String imageNo) {
        if (imageNo == null) {
            IMAGE_NOS.remove(String.valueOf(billId));
        } else {
            IMAGE_NOS.put(String.valueOf(billId), imageNo);
        }
    }

    public static String imageNo(String billId) {
        return billId == null ? null : IMAGE_NOS.get(billId);
    }
}
