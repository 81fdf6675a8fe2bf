// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.image.ImageServiceHelper: reads kd.bos.standin.Images.
package kd.bos.servicehelper.image;

import kd.bos.image.pojo.ImageInfo;
import kd.bos.standin.Images;

public class ImageServiceHelper {
    public static ImageInfo getImageInfoInside(ImageInfo query) {
        String imageNo = Images.imageNo(query.getBillId());
        if (imageNo == null) {
            return null;
        }
        ImageInfo info = new ImageInfo();
        info.setBillId(query.getBillId());
        info.setImageNo(imageNo);
        return info;
    }
}
