// Stand-in for the Kingdee Cosmic platform class kd.bos.image.pojo.ImageInfo: a bill and its image number.
package kd.bos.image.pojo;

public class ImageInfo {
    private String billId;
    private String imageNo;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }
}
