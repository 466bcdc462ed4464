/*
 * Holds a coupon response: a status, a message and a list of coupon records whose fields are all
 * strings.
 */
package com.brinedor.entity;

import java.io.Serializable;
import java.util.List;

public class CouponBean {

    public String status;
    public String msg;

    public List<Data> data;

    /**
     * True only when status is exactly the string "1".
     */
    public boolean ok() {
        return status.equals("1");
    }

    public static class Data implements Serializable{
        public String coupon_id;
        public String coupon_name;
        public String price;
        public String count;
    }
}
