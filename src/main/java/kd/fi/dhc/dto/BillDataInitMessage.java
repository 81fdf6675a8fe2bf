/*
 * Serializable queue payload naming a bill type by its metadata number and the day whose created
 * bills should be initialised. Its fields are set only in the constructor and read by the init
 * consumer through getters.
 */
package kd.fi.dhc.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * @description: MQ传输的数据
 */
public class BillDataInitMessage implements Serializable {

    private static final long serialVersionUID = 6242760494617149547L;

    /** 单据元数据编号  */
    private String billMetaNumber;
    /** 需要初始化的日期 */
    private Date initDate;

    public BillDataInitMessage(String billMetaNumber, Date initDate) {
        this.billMetaNumber = billMetaNumber;
        this.initDate = initDate;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getBillMetaNumber() {
        return billMetaNumber;
    }

    public Date getInitDate() {
        return initDate;
    }

    @Override
    public String toString() {
        // The date is printed through Date.toString, not in the yyyy-MM-dd form used for cache
        // keys.
        return "BillDataInitMessage{" +
                "billMetaNumber='" + billMetaNumber + '\'' +
                ", initDate='" + initDate + '\'' +
                '}';
    }

}
