/*
 * Seeds one org, one voucher, two special-invoice bills and an archive-class setting, and signs in
 * user 7. It then runs into-pool, the verify-zip export and reverse archive in that order,
 * printing each outcome. The order matters: the export reads the receiver XBRL URL that into-pool
 * stores on bill 11, and without that URL the export's validation rejects the bill.
 */
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.evp.common.util.FileUtils;
import kd.fi.evp.opplugin.ExportVerifyZipOp;
import kd.fi.evp.opplugin.IntopoolOpService;
import kd.fi.evp.opplugin.ReverseArchiveOp;

/**
 * 示例：以宿主身份准备数据，依次执行入池、导出验签zip、反归档
 */
public class EvpExample {
    public static void main(String[] args) throws Exception {
        // Uploaded first so its URL can be stored as bill 11's sourcexbrl, which the export copies
        // into the zip as the issuer file.
        String issuerUrl = FileService.upload("issuer/inv_spcl_issuer.xml",
                "<xbrli:xbrl xmlns:xbrli=\"http://www.xbrl.org/2003/instance\"/>".getBytes("UTF-8"));
        // Bill 11 points at voucher V001 and can be pooled; bill 12 points at V999, which no
        // voucher row has, so into-pool should flag it.
        SaveServiceHelper.save(new DynamicObject[] {
            new DynamicObject("bos_org", "id", 100L, "name", "示例公司", "uniformsocialcreditcode", "91110000MA00000001"),
            new DynamicObject("evp_voucher", "id", 1L, "billid", "V001", "voucherno", "记-0001", "period", 202612L,
                    "org", 100L, "isdelete", "0"),
            new DynamicObject("evp_inv_spcl", "id", 11L, "billid", "B011", "voucherid", "V001", "isdelete", "0",
                    "isintopool", "0", "org", 100L, "uniquecode", "044001900111_12345678", "invoiceno", "12345678",
                    "totalamount", new BigDecimal("1130.00"), "sourcexbrl", issuerUrl),
            new DynamicObject("evp_inv_spcl", "id", 12L, "billid", "B012", "voucherid", "V999", "isdelete", "0",
                    "isintopool", "0", "org", 100L, "uniquecode", "044001900111_87654321"),
            new DynamicObject("evp_sysconfig", "id", 1L, "archiveclass", "evp.archive.DemoArchive")});
        // Into-pool stamps the signed-in user as operator, so sign-in has to come before it.
        UserServiceHelper.signIn(7L);

        // Pools both bills in one call; invalid bills get entries in the validate messages while
        // valid ones are still pooled.
        OperationResult intopool = new IntopoolOpService().invoke("evp_inv_spcl", 11L, 12L);
        System.out.println("into-pool: success=" + intopool.isSuccess() + " messages=" + intopool.getValidateMessages());
        for (DynamicObject bill : QueryServiceHelper.query("evp_inv_spcl", "id,isintopool,voucherno,xbrlurl", null)) {
            System.out.println("  bill " + bill.getValues());
        }

        // Only one bill may be exported per call; passing more makes the whole operation fail.
        OperationResult export = new ExportVerifyZipOp().invoke("evp_inv_spcl", 11L);
        String zipUrl = export.getCustomData().get(ExportVerifyZipOp.DOWNLOAD_URL_KEY);
        System.out.println("export-verify-zip: success=" + export.isSuccess() + " url=" + zipUrl);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(FileUtils.downLoadHttpsFile(zipUrl)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                System.out.println("  entry " + entry.getName());
            }
        }

        // evp_voucher is expected to stop with a tip, while evp_inv_spcl goes on because the
        // seeded config names an archive class; each gets its own view so the tips don't mix.
        for (String entityId : new String[] {"evp_voucher", "evp_inv_spcl"}) {
            FormView view = new FormView();
            boolean goesOn = new ReverseArchiveOp().invoke(entityId, view);
            System.out.println("reverse-archive " + entityId + ": goes on=" + goesOn + " tips=" + view.getTips());
        }
    }
}
