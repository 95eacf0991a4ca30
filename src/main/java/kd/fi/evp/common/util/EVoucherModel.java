/*
 * Maps each of six bill entities, named evp_ plus a type, to a receiver ticket type and to a zip
 * file-name prefix. It also builds an XBRL file name from a ticket type and the invoice unique
 * code.
 */
package kd.fi.evp.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 电子凭证模型：单据实体与票据类型
 *
 */
public class EVoucherModel {
    /**
     * 单据实体 -> 接收端票据类型
     */
    public static final Map<String, String> TICKETTYPEMAP = new HashMap<>(8);

    /**
     * 单据实体 -> 验签zip内文件名前缀
     */
    public static final Map<String, String> EVP_TO_VERIFYFILENAME = new HashMap<>(8);

    static {
        // For example, evp_inv_spcl maps to inv_spcl_receiver and to inv_spcl; any unlisted
        // entity, such as evp_voucher, gets null from both maps.
        for (String type : new String[] {"einv_ord", "einv_spcl", "inv_spcl", "inv_ord", "inv_tlf", "bkrs"}) {
            TICKETTYPEMAP.put("evp_" + type, type + "_receiver");
            EVP_TO_VERIFYFILENAME.put("evp_" + type, type);
        }
    }

    /**
     * 生成xbrl文件名：票据类型_发票唯一码.xml
     */
    public static String createXBRLFilename(String ticketType, JSONObject json) {
        // For example, inv_spcl_receiver with code U11 gives inv_spcl_receiver_U11.xml; a missing
        // code yields "null" in the name.
        return ticketType + "_" + json.getString("UniqueCodeOfInvoice") + ".xml";
    }
}
