/*
 * Tests into-pool on bills built from a shared seed. seed clears the in-memory store, saves org
 * 100 with CODE and voucher V1, and signs in user 7; saveBill saves a bill that passes validation
 * by default, with field overrides. stored and xbrl read the stamped fields and the uploaded XBRL
 * back. Cases cover the stamping and XBRL content, validator messages, the seqno fallback for a
 * blank unique code, and the formatting of requesttime.
 */
package kd.fi.evp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.evp.common.util.FileUtils;

class IntopoolOpServiceTest {
    /**
     * The org's credit code, expected in the XBRL identifier and, in the export test, in the zip
     * name.
     */
    static final String CODE = "91110000MA00000001";

    @BeforeEach
    void seed() {
        // Clearing the shared store keeps tests independent; ExportVerifyZipOpTest calls this seed
        // too.
        QueryServiceHelper.STORE.clear();
        SaveServiceHelper.save(new DynamicObject[] {
            new DynamicObject("bos_org", "id", 100L, "name", "总部", "uniformsocialcreditcode", CODE),
            new DynamicObject("evp_voucher", "id", 1L, "billid", "V1", "voucherno", "记-1", "period", 202612L,
                    "org", 100L, "isdelete", "0")});
        UserServiceHelper.signIn(7L);
    }

    /**
     * Defaults to voucher V1, not deleted, not pooled, org 100 and unique code "U"+id. fields are
     * name/value pairs applied afterwards, for example ("org", 200L), and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static void saveBill(String entity, long id, Object... fields) {
        DynamicObject bill = new DynamicObject(entity, "id", id, "billid", "B" + id, "voucherid", "V1",
                "isdelete", "0", "isintopool", "0", "org", 100L, "uniquecode", "U" + id);
        for (int i = 0; i < fields.length; i += 2) {
            bill.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    static DynamicObject stored(String entity, long id) {
        return QueryServiceHelper.queryOne(entity, "isintopool,voucherno,period,operator,intopooldate,xbrlurl",
                new QFilter("id", "=", id).toArray());
    }

    static String xbrl(String entity, long id) throws Exception {
        // Downloads whatever xbrlurl points at, so a bill that was never pooled makes this fail.
        return new String(FileUtils.downLoadHttpsFile(stored(entity, id).getString("xbrlurl")), StandardCharsets.UTF_8);
    }

    @Test
    void intoPoolStampsRowsAndUploadsXbrl() throws Exception {
        saveBill("evp_inv_spcl", 11L, "invoiceno", "N11");
        assertTrue(new IntopoolOpService().invoke("evp_inv_spcl", 11L).isSuccess());

        DynamicObject bill = stored("evp_inv_spcl", 11L);
        assertEquals("1", bill.getString("isintopool"));
        assertEquals("记-1", bill.getString("voucherno"));
        assertEquals(202612L, bill.getLong("period"));
        assertEquals(7L, bill.getLong("operator"));
        assertNotNull(bill.get("intopooldate"));
        // The name comes from EVoucherModel.createXBRLFilename: inv_spcl_receiver + "_" + U11 +
        // ".xml".
        assertTrue(bill.getString("xbrlurl").endsWith("inv_spcl_receiver_U11.xml"));
        // Removes the indentation json2Xbrl adds, so tags sit next to each other and the
        // single-line regex below can match across the tuple.
        String xbrl = xbrl("evp_inv_spcl", 11L).replaceAll("\\s+<", "<");
        assertTrue(xbrl.contains(">" + CODE + "</xbrli:identifier>"));
        assertTrue(xbrl.contains("<evp:InvoiceNumber contextRef=\"ctx\">N11<"));
        assertTrue(xbrl.contains("<evp:NameOfAccountingEntity contextRef=\"ctx\">总部<"));
        assertTrue(Pattern.compile("<evp:InformationOfAccountingDocumentsTuple>.*"
                + "<evp:AccountingVoucherNumber contextRef=\"ctx\">记-1<.*</evp:InformationOfAccountingDocumentsTuple>")
                .matcher(xbrl).find());

        // A second call on the same bill is rejected with exactly one message.
        OperationResult again = new IntopoolOpService().invoke("evp_inv_spcl", 11L);
        assertEquals(Collections.singletonList("已入池，无需再重复入池。"), again.getValidateMessages().get(11L));
    }

    @Test
    void validatorFlagsDeletedPooledAndVoucherlessRows() {
        // Bills 21 to 23 each break one rule (deleted, already pooled, voucher V9 absent), while
        // 24 is valid.
        saveBill("evp_inv_spcl", 21L, "isdelete", "1");
        saveBill("evp_inv_spcl", 22L, "isintopool", "1");
        saveBill("evp_inv_spcl", 23L, "voucherid", "V9");
        saveBill("evp_inv_spcl", 24L);
        OperationResult result = new IntopoolOpService().invoke("evp_inv_spcl", 21L, 22L, 23L, 24L);

        // Only the invalid ids get messages, in the order they were passed.
        assertEquals(Arrays.asList(21L, 22L, 23L), Arrays.asList(result.getValidateMessages().keySet().toArray()));
        assertEquals("已删除，操作失败。", result.getValidateMessages().get(21L).get(0));
        assertEquals("已入池，无需再重复入池。", result.getValidateMessages().get(22L).get(0));
        assertEquals("找不到关联的凭证，入池失败。", result.getValidateMessages().get(23L).get(0));
        for (long id = 21L; id <= 23L; id++) {
            assertNull(stored("evp_inv_spcl", id).get("xbrlurl"));
        }
        // The invalid bill stays unpooled while bill 24 in the same call is pooled.
        assertEquals("0", stored("evp_inv_spcl", 23L).getString("isintopool"));
        assertEquals("1", stored("evp_inv_spcl", 24L).getString("isintopool"));
    }

    @Test
    void blankUniqueCodeTakesSeqno() throws Exception {
        // A unique code of one space counts as blank, so seqno S31 is used for the file name and
        // for UniqueCodeOfInvoice.
        saveBill("evp_inv_spcl", 31L, "uniquecode", " ", "seqno", "S31");
        new IntopoolOpService().invoke("evp_inv_spcl", 31L);

        assertTrue(stored("evp_inv_spcl", 31L).getString("xbrlurl").endsWith("inv_spcl_receiver_S31.xml"));
        assertTrue(xbrl("evp_inv_spcl", 31L).contains("<evp:UniqueCodeOfInvoice contextRef=\"ctx\">S31<"));
    }

    @Test
    void digitalInvoiceRequestTimeIsFormatted() throws Exception {
        // An ISO value with a "T" separator is expected to come out as yyyy-MM-dd HH:mm:ss.
        saveBill("evp_einv_ord", 41L, "requesttime", "2025-12-12T08:40:00");
        new IntopoolOpService().invoke("evp_einv_ord", 41L);

        assertTrue(xbrl("evp_einv_ord", 41L).contains("<evp:RequestTime contextRef=\"ctx\">2025-12-12 08:40:00<"));
    }
}
